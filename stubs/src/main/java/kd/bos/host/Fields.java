// Stand-in for the host platform: field kinds and required fields of the metadata that data cannot show, from the script.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;

import java.util.Map;

/**
 * Script "fields": {entity: {field or "entry.field": kind}}, the kind being "integer" (whole numbers as Integer)
 * or a drop-down's items {value: caption}, a caption being a text or {"zh_CN": .., "en": ..}. Script "combos" is
 * the same for drop-downs. Script "mustInput": {entity or entry key: [fields]} marks fields that must be filled in.
 */
public final class Fields {

    private Fields() {
    }

    /** Registers the script's declared fields on the entity types of the store, before the data fills them. */
    static void register(Store store) {
        for (String section : new String[] {"fields", "combos"}) {
            JSONObject fields = Host.get().script.getJSONObject(section);
            for (String entity : fields == null ? java.util.Collections.<String>emptySet() : fields.keySet()) {
                register(store, entity, fields.getJSONObject(entity));
            }
        }
    }

    private static void register(Store store, String entity, JSONObject byName) {
        for (String field : byName.keySet()) {
            DynamicObjectType type = store.type(entity);
            String name = field;
            int dot = field.indexOf('.');
            if (dot > 0) {
                String entry = field.substring(0, dot);
                if (!(type.getProperty(entry) instanceof EntryProp)) {
                    type.registerProperty(Types.named(Types.entry(Types.newEntryType(entry, type)), entry));
                }
                type = ((EntryProp) type.getProperty(entry)).getItemType();
                name = field.substring(dot + 1);
            }
            type.registerProperty(Types.named(kind(byName.get(field)), name));
        }
    }

    /** Whether the script marks the field of this entity (or entry) type as one that must be filled in. */
    public static boolean mustInput(IDataEntityType owner, String field) {
        JSONObject marked;
        try {
            marked = owner == null ? null : Host.get().script.getJSONObject("mustInput");
        } catch (IllegalStateException noRun) {
            return false;
        }
        JSONArray fields = marked == null ? null : marked.getJSONArray(owner.getName());
        return fields != null && fields.contains(field);
    }

    private static DynamicProperty kind(Object kind) {
        if ("integer".equals(kind)) {
            return new IntegerProp();
        }
        ComboProp combo = new ComboProp();
        for (Map.Entry<String, Object> item : ((JSONObject) kind).entrySet()) {
            LocaleString caption = new LocaleString();
            if (item.getValue() instanceof JSONObject) {
                ((JSONObject) item.getValue()).forEach((lang, words) -> caption.put(lang, String.valueOf(words)));
            } else {
                caption.setLocaleValue_zh_CN(String.valueOf(item.getValue()));
            }
            combo.getComboItems().add(new ValueMapItem(null, item.getKey(), caption));
        }
        return combo;
    }
}
