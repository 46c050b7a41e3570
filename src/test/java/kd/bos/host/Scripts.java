package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** For the tests: runs script resources through the host runner and reads the documents it printed. */
final class Scripts {

    private Scripts() {
    }

    /** The text of a resource, e.g. "/cm/contract-ops.json". */
    static String text(String resource) {
        try (InputStream in = Scripts.class.getResourceAsStream(resource)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A script resource as JSON in its key order, for a test that changes it before running it. */
    static JSONObject json(String resource) {
        return JSON.parseObject(text(resource), Feature.OrderedField);
    }

    /** The documents the runner printed for a script resource, as the README start runs it. */
    static JSONArray run(String resource) {
        return HostRunner.run(text(resource));
    }

    static JSONObject result(JSONArray steps, int step) {
        return steps.getJSONObject(step).getJSONObject("result");
    }

    /** What a step returned, asserting it did not fail. */
    static Object value(JSONArray steps, int step) {
        JSONObject document = steps.getJSONObject(step);
        assertNull(document.get("error"), document.getString("error"));
        return document.get("result");
    }

    static List<String> list(JSONArray steps, int step) {
        return ((JSONArray) value(steps, step)).toJavaList(String.class);
    }

    static JSONObject form(JSONArray steps, int step) {
        return (JSONObject) value(steps, step);
    }

    static JSONObject changes(JSONArray steps, int step) {
        return steps.getJSONObject(step).getJSONObject("changes");
    }

    /** The records of an entity a step changed, by id; kind is created or updated. */
    static JSONObject changes(JSONArray steps, int step, String entity, String kind) {
        return changes(steps, step).getJSONObject(entity).getJSONObject(kind);
    }

    /** The records of an entity a step (one printed document) updated, by id. */
    static JSONObject updated(JSONObject step, String entity) {
        return step.getJSONObject("changes").getJSONObject(entity).getJSONObject("updated");
    }

    /** The one value of an object keyed by id. */
    static JSONObject only(JSONObject byId) {
        assertEquals(1, byId.size(), byId.toJSONString());
        return (JSONObject) byId.values().iterator().next();
    }

    /** An operation result's infos, each "id level message". */
    static List<String> infos(JSONObject result) {
        List<String> infos = new ArrayList<>();
        for (Object info : result.getJSONArray("infos")) {
            JSONObject json = (JSONObject) info;
            infos.add(json.get("id") + " " + json.getString("level") + " " + json.getString("message"));
        }
        return infos;
    }

    static List<Long> pks(JSONObject result) {
        return result.getJSONArray("successPkIds").toJavaList(Long.class);
    }

    /** The texts shown of a kind (message, tip, error, exception ...). */
    static List<String> shown(JSONObject form, String kind) {
        List<String> texts = new ArrayList<>();
        for (Object shown : form.getJSONArray("shown")) {
            if (kind.equals(((JSONObject) shown).getString("kind"))) {
                texts.add(((JSONObject) shown).getString("text"));
            }
        }
        return texts;
    }

    /** The fields' printed values (a dotted path reads a reference), space-separated. */
    static String fields(JSONObject object, String... names) {
        List<String> values = new ArrayList<>();
        for (String name : names) {
            int dot = name.indexOf('.');
            values.add(dot > 0 ? object.getJSONObject(name.substring(0, dot)).getString(name.substring(dot + 1))
                    : object.getString(name));
        }
        return String.join(" ", values);
    }

    /** The same for every row. */
    static String fields(JSONArray rows, String... names) {
        return String.join(" ", column(rows, row -> fields(row, names)));
    }

    /** The fields' values with decimals in plain form, space-separated. */
    static String plainFields(JSONObject object, String... names) {
        List<String> values = new ArrayList<>();
        for (String name : names) {
            values.add(plain(object.get(name)));
        }
        return String.join(" ", values);
    }

    /** A decimal without trailing zeros, anything else as text. */
    static String plain(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
    }

    static List<Object> column(JSONArray rows, String field) {
        return column(rows, row -> row.get(field));
    }

    static List<String> strings(JSONArray rows, String field) {
        return column(rows, row -> row.getString(field));
    }

    static List<Long> longs(JSONArray rows, String field) {
        return column(rows, row -> row.getLong(field));
    }

    /** Each row's id, as [1,2]. */
    static String idList(JSONArray rows) {
        return longs(rows, "id").toString().replace(" ", "");
    }

    static <T> List<T> column(JSONArray rows, Function<JSONObject, T> value) {
        List<T> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            values.add(value.apply(rows.getJSONObject(i)));
        }
        return values;
    }

    static void assertDecimal(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), expected + " vs " + actual);
    }

    /** The text of a file the runner's file service holds. */
    static String content(String path) throws IOException {
        try (InputStream in = Files.read(path)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** A started server of this machine whose /echo answers "method query body". */
    static HttpServer echoServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }
}
