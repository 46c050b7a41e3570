package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Runs the scripts under /utils and reads what the runner printed, for the utils job tests. */
final class UtilsScripts {

    private UtilsScripts() {
    }

    static JSONArray run(String name) throws IOException {
        try (InputStream in = UtilsScripts.class.getResourceAsStream("/utils/" + name)) {
            return HostRunner.run(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    static Object result(JSONArray steps, int step) {
        JSONObject document = steps.getJSONObject(step);
        assertNull(document.get("error"), document.getString("error"));
        return document.get("result");
    }

    static List<String> list(JSONArray steps, int step) {
        return ((JSONArray) result(steps, step)).toJavaList(String.class);
    }

    static JSONObject form(JSONArray steps, int step) {
        return (JSONObject) result(steps, step);
    }

    static JSONObject changes(JSONArray steps, int step, String entity, String kind) {
        return steps.getJSONObject(step).getJSONObject("changes").getJSONObject(entity).getJSONObject(kind);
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

    static String values(JSONObject json, String... keys) {
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            values.add(json.getString(key));
        }
        return String.join(" ", values);
    }

    static JSONObject only(JSONObject byId) {
        assertEquals(1, byId.size(), byId.toJSONString());
        return (JSONObject) byId.values().iterator().next();
    }
}
