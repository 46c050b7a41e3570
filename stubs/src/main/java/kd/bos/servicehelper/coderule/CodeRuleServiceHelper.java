// Stand-in for the host platform: numbering rules for bills.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        throw new UnsupportedOperationException("CodeRuleServiceHelper.getNumber");
    }
}
