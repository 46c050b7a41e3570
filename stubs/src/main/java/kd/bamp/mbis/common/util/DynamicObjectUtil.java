// Stand-in for the host platform: data-entity helpers of the member-business area.
package kd.bamp.mbis.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;

public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /** The comma-separated header fields of the entity, with its entries and their fields ("entry.field") if asked. */
    public static String getSelectfields(String entityName, boolean includeEntries) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : Store.get().type(entityName).getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.add(property.getName());
            } else if (includeEntries) {
                fields.add(property.getName());
                for (IDataEntityProperty field : ((EntryProp) property).getItemType().getProperties()) {
                    fields.add(property.getName() + "." + field.getName());
                }
            }
        }
        return String.join(",", fields);
    }
}
