// Stand-in for the host platform: the host runner, the project's start (reads a script, drives the plug-ins, prints).
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import kd.bos.context.RequestContext;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs a script: fills the store from "data", sets the user, runs "sql", then carries out each step with the
 * plug-ins the script names and prints one JSON document per step (see README).
 */
public final class HostRunner {

    private static final Map<String, String> STEPS = new LinkedHashMap<>();

    static {
        STEPS.put("call", "CallStep");
        STEPS.put("operate", "OperateStep");
        STEPS.put("form", "FormStep");
        STEPS.put("list", "ListStep");
        STEPS.put("convert", "ConvertStep");
        STEPS.put("task", "TaskStep");
        STEPS.put("earlywarn", "EarlyWarnStep");
        STEPS.put("report", "ReportStep");
    }

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: HostRunner script.json");
            System.exit(2);
        }
        String text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(args[0])), StandardCharsets.UTF_8);
        java.io.PrintStream out = System.out;
        System.setOut(System.err); // what plug-ins print goes to the log, so standard out holds the documents alone
        for (Object document : run(text)) {
            out.println(JSON.toJSONString(document, SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    /** Runs a script text and returns the documents it prints, one per step. */
    public static JSONArray run(String scriptJson) {
        JSONObject script = JSON.parseObject(scriptJson, Feature.OrderedField);
        Host host = new Host(script);
        setUser(script.getJSONObject("user"));
        Store.reset();
        Databases.reset();
        if (script.containsKey("data")) {
            Loader.fill(script.getJSONObject("data"));
        }
        JSONObject sql = script.getJSONObject("sql");
        if (sql != null) {
            for (String route : sql.keySet()) {
                for (Object statement : sql.getJSONArray(route)) {
                    Databases.execute(route, statement.toString());
                }
            }
        }
        Store.get().changes();
        JSONArray documents = new JSONArray();
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            documents.add(runStep(i + 1, steps.getJSONObject(i), host));
        }
        return documents;
    }

    private static JSONObject runStep(int number, JSONObject step, Host host) {
        JSONObject document = new JSONObject(true);
        document.put("step", number);
        host.effects.clear();
        String key = null;
        for (String k : step.keySet()) {
            if (STEPS.containsKey(k)) {
                key = k;
                break;
            }
        }
        try {
            if (key == null) {
                throw new IllegalArgumentException("unknown step: " + step.keySet());
            }
            document.put(key, step.get(key));
            Step handler = (Step) Class.forName("kd.bos.host." + STEPS.get(key)).getDeclaredConstructor().newInstance();
            document.put("result", Json.toJson(handler.run(step, host)));
        } catch (Throwable t) {
            document.put("error", message(t));
        }
        document.put("changes", Store.get().changes());
        document.put("effects", new JSONArray(new java.util.ArrayList<Object>(host.effects)));
        return document;
    }

    /** An exception as the platform shows it: the innermost cause's class and message. */
    static String message(Throwable t) {
        while ((t instanceof InvocationTargetException || t.getCause() != null) && t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        String text = t.getMessage();
        return t.getClass().getSimpleName() + (text == null ? "" : ": " + text);
    }

    /** The request context of the script's user; as on the platform, it always has a tenant and an account. */
    private static void setUser(JSONObject user) {
        RequestContext context = new RequestContext();
        JSONObject given = user == null ? new JSONObject() : user;
        context.setCurrUserId(given.getLongValue("id"));
        context.setUserName(given.getString("name"));
        context.setOrgId(given.getLongValue("org"));
        context.setTenantId(given.containsKey("tenant") ? given.getString("tenant") : "host");
        context.setAccountId(given.containsKey("account") ? given.getString("account") : "1");
        RequestContext.set(context);
    }
}
