// Stand-in for the host platform: the fields of an entity that its bill types can set differently.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillTypeControlInfo;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;

import java.util.LinkedHashMap;
import java.util.Map;

public class BillTypeDifferentialHelper {

    /** Every header field of the entity (not its id or entries), by field key, with its display name (or key). */
    public static Map<String, BillTypeControlInfo> getFullControlInfos(String entityNumber) {
        Map<String, BillTypeControlInfo> infos = new LinkedHashMap<>();
        for (IDataEntityProperty property : Store.get().type(entityNumber).getProperties()) {
            String key = property.getName();
            if ("id".equals(key) || property instanceof EntryProp) {
                continue;
            }
            LocaleString caption = property.getDisplayName();
            String name = caption == null || caption.getLocaleValue() == null ? key : caption.getLocaleValue();
            infos.put(key, new BillTypeControlInfo(key, name));
        }
        return infos;
    }
}
