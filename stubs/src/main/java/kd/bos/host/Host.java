// Stand-in for the host platform: the state of one run (store, user, registrations, effects sent out).
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The run's state. One per run; {@link #get()} answers for the run in progress. */
public final class Host {

    private static Host current;

    /** The script as given. */
    public final JSONObject script;
    /** What the current step sent out of the platform (messages, MQ, files, print jobs ...), printed with it. */
    public final List<JSONObject> effects = new ArrayList<>();

    public Host(JSONObject script) {
        this.script = script;
        current = this;
    }

    public static Host get() {
        if (current == null) {
            throw new IllegalStateException("no host run in progress");
        }
        return current;
    }

    /** Records something the platform sent out (kind: "message", "mq", "file", "print" ...). */
    public void emit(String kind, Object what) {
        JSONObject effect = new JSONObject(true);
        effect.put("kind", kind);
        effect.put("what", what);
        effects.add(effect);
    }

    /** Class names of the op plug-ins registered for an entity and operation key (script "plugins"). */
    public List<String> opPlugins(String entity, String operationKey) {
        return names(script.getJSONObject("plugins"), entity, operationKey);
    }

    /** Class names of the form plug-ins registered on a form id (script "forms"). */
    public List<String> formPlugins(String formId) {
        JSONObject forms = script.getJSONObject("forms");
        Object names = forms == null ? null : forms.get(formId);
        return toList(names);
    }

    /** The plug-ins a step names (a class or a list), then those registered on the form id. */
    public List<String> formPlugins(String formId, Object named) {
        List<String> plugins = new ArrayList<>(toList(named));
        for (String registered : formPlugins(formId)) {
            if (!plugins.contains(registered)) {
                plugins.add(registered);
            }
        }
        return plugins;
    }

    private static List<String> names(JSONObject registry, String entity, String key) {
        JSONObject byKey = registry == null ? null : registry.getJSONObject(entity);
        return toList(byKey == null ? null : byKey.get(key));
    }

    private static List<String> toList(Object names) {
        if (names == null) {
            return Collections.emptyList();
        }
        if (names instanceof JSONArray) {
            return ((JSONArray) names).toJavaList(String.class);
        }
        return Collections.singletonList(names.toString());
    }
}
