// Stand-in for the host platform: the runner's "task" step, a run of a scheduled task.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {"task": cls, "params": {..}}: runs the task's execute(RequestContext, params) as the scheduler would, with the
 * script's user as the request context ({"$ref": entity, "id": N} params are the stored objects). The task's work is
 * printed as the step's store changes and effects; the result is null (execute returns nothing).
 */
public final class TaskStep implements Step {

    @Override
    public Object run(JSONObject step, Host host) throws Throwable {
        AbstractTask task = (AbstractTask) newInstance(step.getString("task"));
        Map<String, Object> params = new LinkedHashMap<>();
        JSONObject given = step.getJSONObject("params");
        if (given != null) {
            for (Map.Entry<String, Object> e : given.entrySet()) {
                params.put(e.getKey(), CallStep.convert(e.getValue(), Object.class, Object.class, null));
            }
        }
        task.execute(RequestContext.get(), params);
        return null;
    }

    /** A new instance of a plug-in class by its name. */
    static Object newInstance(String className) throws Exception {
        java.lang.reflect.Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
