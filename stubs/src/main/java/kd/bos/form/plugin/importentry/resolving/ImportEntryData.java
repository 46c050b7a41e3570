// Stand-in for the host platform: one imported entry row, its data as JSON and its column mapping.
package kd.bos.form.plugin.importentry.resolving;

import com.alibaba.fastjson.JSONObject;

public class ImportEntryData {

    private final JSONObject data;
    private final ImportEntryEntityMapping entryEntityMapping;

    public ImportEntryData(JSONObject data, ImportEntryEntityMapping entryEntityMapping) {
        this.data = data;
        this.entryEntityMapping = entryEntityMapping;
    }

    public JSONObject getData() {
        return data;
    }

    public ImportEntryEntityMapping getEntryEntityMapping() {
        return entryEntityMapping;
    }
}
