// Stand-in for the host platform: application parameters.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    public static Object getAppParameter(String appId, String viewType, Long orgId, String paramKey) {
        throw new UnsupportedOperationException("SystemParamServiceHelper.getAppParameter");
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        throw new UnsupportedOperationException("SystemParamServiceHelper.loadAppParameterFromCache");
    }
}
