// Stand-in for the host platform: numbering rules for bills.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/** One plain rule per entity: a prefix from the entity key and a running counter (e.g. "CONTRACTTEMPLATE-000001"). */
public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return Store.get().nextNumber(entityNumber);
    }
}
