// Stand-in for the host platform: fills the run's store from the script's data (placeholder until the data layer lands).
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

/** Puts the script's "data" into the store of the run. */
public final class Loader {

    private Loader() {
    }

    public static void fill(JSONObject data) {
        throw new UnsupportedOperationException("Loader.fill");
    }
}
