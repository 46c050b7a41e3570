// Stand-in for the host platform: importing entry rows into an open bill (the form step's "importEntry").
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.form.plugin.importentry.resolving.ImportEntryEntityMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {"importEntry": {entryKey: [row, ..]}}: rows of an import file, each {field: value, "rowNum": n}, a base data
 * field as {"importprop": field, field: value} (e.g. {"importprop": "number", "number": "M1"}). The plug-ins get
 * beforeImportEntry with the rows by entry (the event's source) and per entry a list holding the import log first;
 * the rows left are then appended to their entries without change events (base data found by the import field),
 * and the form is bound again. The log's failed rows and messages are shown as "importLog".
 */
final class EntryImport {

    private EntryImport() {
    }

    static void run(FormView view, JSONObject files) {
        DataModel model = (DataModel) view.getModel();
        Map<String, List<ImportEntryData>> source = new LinkedHashMap<>();
        Map<String, List<Object>> entryDataMap = new LinkedHashMap<>();
        Map<String, ImportLogger> loggers = new LinkedHashMap<>();
        for (String entry : files.keySet()) {
            List<ImportEntryData> rows = new ArrayList<>();
            for (Object item : files.getJSONArray(entry)) {
                JSONObject data = (JSONObject) item;
                ImportEntryEntityMapping mapping = new ImportEntryEntityMapping();
                for (String field : data.keySet()) {
                    IDataEntityProperty property = model.getProperty(field);
                    if (property != null) {
                        mapping.getCols().put(field, new ImportEntryEntityMapping.ColInfo(property));
                    }
                }
                rows.add(new ImportEntryData(data, mapping));
            }
            source.put(entry, rows);
            ImportLogger logger = new ImportLogger();
            loggers.put(entry, logger);
            List<Object> list = new ArrayList<>();
            list.add(logger);
            entryDataMap.put(entry, list);
        }
        BeforeImportEntryEventArgs event = new BeforeImportEntryEventArgs(source, entryDataMap);
        view.event(event);
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.beforeImportEntry(event);
        }
        model.beginInit();
        try {
            for (Map.Entry<String, List<ImportEntryData>> entry : source.entrySet()) {
                for (ImportEntryData row : entry.getValue()) {
                    int index = model.createNewEntryRow(entry.getKey());
                    for (String field : row.getData().keySet()) {
                        if (!"rowNum".equals(field)) {
                            model.setValue(field, value(model.getProperty(field), row.getData().get(field)), index);
                        }
                    }
                }
            }
        } finally {
            model.endInit();
        }
        for (Map.Entry<String, ImportLogger> logger : loggers.entrySet()) {
            if (logger.getValue().hostFailed() > 0) {
                view.show("importLog", null).fluentPut("entry", logger.getKey()).fluentPut("failed", logger.getValue().hostFailed())
                        .put("messages", FormView.printable(logger.getValue().hostMessages()));
            }
        }
        view.bind();
    }

    /** An imported value: base data by its import field (null when none has that value), others as given. */
    private static Object value(IDataEntityProperty property, Object raw) {
        String base = Controls.baseEntity(property);
        if (base == null || !(raw instanceof JSONObject)) {
            return raw instanceof JSONArray ? raw.toString() : raw;
        }
        JSONObject json = (JSONObject) raw;
        String by = json.containsKey("importprop") ? json.getString("importprop") : "number";
        for (DynamicObject record : Store.get().all(base)) {
            if (record.containsProperty(by) && String.valueOf(record.get(by)).equals(json.getString(by))) {
                return record;
            }
        }
        return null;
    }
}
