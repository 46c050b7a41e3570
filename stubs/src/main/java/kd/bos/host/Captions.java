// Stand-in for the host platform: field captions of the metadata, from the script's "captions".
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Script "captions": {entity or entry key: {field: caption}}, a caption being a text in the current language or
 * {"zh_CN": .., "en": ..}. A field with no caption given has none.
 */
public final class Captions {

    private Captions() {
    }

    /** The caption of the field of this entity (or entry) type, or null. */
    public static LocaleString of(IDataEntityType owner, String field) {
        JSONObject captions;
        try {
            captions = owner == null || field == null ? null : Host.get().script.getJSONObject("captions");
        } catch (IllegalStateException noRun) {
            return null;
        }
        JSONObject fields = captions == null ? null : captions.getJSONObject(owner.getName());
        Object caption = fields == null ? null : fields.get(field);
        if (caption instanceof JSONObject) {
            LocaleString text = new LocaleString();
            ((JSONObject) caption).forEach((lang, value) -> text.put(lang, String.valueOf(value)));
            return text;
        }
        return caption == null ? null : new LocaleString(caption.toString());
    }
}
