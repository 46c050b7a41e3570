// Stand-in for the host platform: application parameters, kept as bos_appparam records.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Records;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bos_appparam record holds the parameters of an app ("app": its id) for an org ("org"; a record without one holds
 * them for every org): each other field is a parameter. A field the record never set (it reads empty) is not a parameter
 * of it, so a parameter nobody set reads null.
 */
public class SystemParamServiceHelper {

    /** A parameter of the app for the org (the parameter form viewType is not needed here), or null. */
    public static Object getAppParameter(String appId, String viewType, Long orgId, String paramKey) {
        return params(appId, orgId).get(paramKey);
    }

    /** Every parameter of the app for the org. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return params(param.appId(), param.orgId());
    }

    /** The parameters of the org's record, over those of the record for every org. */
    private static Map<String, Object> params(String appId, Object orgId) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (boolean forOrg : new boolean[] {false, true}) {
            for (DynamicObject record : Records.where("bos_appparam", "app", appId)) {
                Object org = Records.value(record, "org");
                if (forOrg ? Records.sameId(org, orgId) : org == null) {
                    for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
                        String name = property.getName();
                        Object value = record.get(name);
                        if (value != null && !"".equals(value) && !(value instanceof Collection && ((Collection<?>) value).isEmpty()) && !"id".equals(name) && !"app".equals(name) && !"org".equals(name)) {
                            params.put(name, value);
                        }
                    }
                }
            }
        }
        return params;
    }
}
