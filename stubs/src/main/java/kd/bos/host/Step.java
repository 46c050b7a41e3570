// Stand-in for the host platform: one kind of step of a host-runner script.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

/** Carries out one step of the script on the run's host and returns what the step prints as its result. */
public interface Step {
    Object run(JSONObject step, Host host) throws Throwable;
}
