// Stand-in for the host platform: the conversion engine (push) and the link records it leaves between bills.
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A push makes one target bill per selected source bill, field by field as the rule's "map" says
 * ({targetField: sourcePath}), then runs the rule's convert plug-ins (afterGetSourceData before the mapping,
 * afterConvert after it) and records which source bill and row each target bill and row came from.
 * Rules come from the script's "rules" ([{"id", "source", "target", "plugins", "map"}]) or from a convert step.
 * A target key "entry.field" fills rows of that target entry (made when the target has none): one row per row of
 * the source entry its paths read ("billentry.material.number" reads each row of billentry), one row when they
 * read only the header. A source entry path given to a header field reads the entry's first row.
 */
public final class Conversions {

    /** The run's link records: those the script gives ("links") and those pushes made. */
    private static final Map<Host, List<JSONObject>> LINKS = new WeakHashMap<>();

    private Conversions() {
    }

    /** A push with the script's rule for its source and target (and rule id, when given). */
    public static ConvertOperationResult push(PushArgs args) {
        JSONObject rule = rule(args.getSourceEntityNumber(), args.getTargetEntityNumber(), args.getRuleId());
        if (rule == null) {
            return new ConvertOperationResult(false, "no conversion rule from " + args.getSourceEntityNumber() + " to "
                    + args.getTargetEntityNumber() + (empty(args.getRuleId()) ? "" : " with id " + args.getRuleId()),
                    Collections.<DynamicObject>emptyList());
        }
        return push(args, rule);
    }

    /** The script's rule from source to target: the one with this id, else the first (null when none). */
    static JSONObject rule(String source, String target, String ruleId) {
        JSONArray rules = Host.get().script.getJSONArray("rules");
        JSONObject found = null;
        for (int i = 0; rules != null && i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (source.equals(rule.getString("source")) && target.equals(rule.getString("target"))) {
                if (!empty(ruleId) && ruleId.equals(rule.getString("id"))) {
                    return rule;
                }
                if (found == null && (empty(ruleId) || rule.getString("id") == null)) {
                    found = rule;
                }
            }
        }
        return found;
    }

    static ConvertOperationResult push(PushArgs args, JSONObject rule) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            ids.add(row.getPrimaryKeyValue());
        }
        List<DynamicObject> sources = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = Store.get().find(source, id);
            if (bill == null) {
                return new ConvertOperationResult(false, "no stored " + source + " with id " + id,
                        Collections.<DynamicObject>emptyList());
            }
            sources.add(bill);
        }
        MainEntityType targetType = Store.get().type(target);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : names(rule.get("plugins"))) {
            AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Operations.newInstance(name);
            plugin.hostSetTgtMainType(targetType);
            plugins.add(plugin);
        }

        AfterGetSourceDataEventArgs sourceData = new AfterGetSourceDataEventArgs(sources);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterGetSourceData(sourceData);
        }
        JSONObject map = rule.getJSONObject("map");
        List<DynamicObject> targets = new ArrayList<>();
        List<JSONObject> links = new ArrayList<>();
        for (DynamicObject bill : sourceData.getSourceRows()) {
            targets.add(convert(bill, map == null ? new JSONObject() : map, target, links));
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[targets.size()];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(targets.get(i), i);
        }
        AfterConvertEventArgs converted = new AfterConvertEventArgs(new ExtendedDataEntitySet(target, extended));
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterConvert(converted);
        }
        links().addAll(links);

        if (args.isAutoSave() && !targets.isEmpty()) {
            OperationResult saved = Operations.execute("save", target, targets.toArray(new DynamicObject[0]),
                    OperateOption.create());
            if (!saved.isSuccess()) {
                StringBuilder message = new StringBuilder("saving the target bills failed");
                for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
                    message.append("; ").append(info.getMessage());
                }
                return new ConvertOperationResult(false, message.toString(), targets);
            }
        }
        return new ConvertOperationResult(true, null, targets);
    }

    /** One target bill from one source bill, as the map says; its links are added to {@code links}. */
    private static DynamicObject convert(DynamicObject source, JSONObject map, String target, List<JSONObject> links) {
        Store store = Store.get();
        DynamicObject bill = store.newObject(target);
        setIfPresent(bill, "id", store.newId());
        Operations.draft(bill);
        int linked = links.size();
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        for (String key : map.keySet()) {
            String path = map.getString(key);
            int dot = key.indexOf('.');
            if (dot > 0) {
                addEntry(bill, key.substring(0, dot));
                Map<String, String> fields = entries.get(key.substring(0, dot));
                if (fields == null) {
                    fields = new LinkedHashMap<>();
                    entries.put(key.substring(0, dot), fields);
                }
                fields.put(key.substring(dot + 1), path);
            } else {
                bill.set(key, value(source, path, 0));
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : entries.entrySet()) {
            String sourceEntry = null;
            for (String path : entry.getValue().values()) {
                sourceEntry = sourceEntry != null ? sourceEntry : entryOf(source, path);
            }
            int count = sourceEntry == null ? 1 : source.getDynamicObjectCollection(sourceEntry).size();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry.getKey());
            for (int i = 0; i < count; i++) {
                DynamicObject row = rows.addNew();
                setIfPresent(row, "id", store.newId());
                setIfPresent(row, "seq", rows.size());
                for (Map.Entry<String, String> field : entry.getValue().entrySet()) {
                    row.set(field.getKey(), value(source, field.getValue(), i));
                }
                if (sourceEntry != null) {
                    DynamicObject sourceRow = source.getDynamicObjectCollection(sourceEntry).get(i);
                    links.add(link(source, sourceEntry, sourceRow.getPkValue(), bill, entry.getKey(), row.getPkValue()));
                }
            }
        }
        if (links.size() == linked) {
            links.add(link(source, null, null, bill, null, null));
        }
        return bill;
    }

    /** The value a source path gives: a header path, or the path below row {@code row} of a source entry. */
    private static Object value(DynamicObject source, String path, int row) {
        String entry = entryOf(source, path);
        if (entry == null) {
            return source.get(path);
        }
        DynamicObjectCollection rows = source.getDynamicObjectCollection(entry);
        return row < rows.size() ? rows.get(row).get(path.substring(entry.length() + 1)) : null;
    }

    /** The source entry a path starts with ("billentry" of "billentry.qty"), or null for a header path. */
    private static String entryOf(DynamicObject source, String path) {
        int dot = path.indexOf('.');
        return dot > 0 && isEntry(source, path.substring(0, dot)) ? path.substring(0, dot) : null;
    }

    /** Gives the target type the entry when it has none yet (no stored target bill showed it). */
    private static void addEntry(DynamicObject bill, String entry) {
        if (!bill.containsProperty(entry)) {
            bill.getDataEntityType().registerProperty(Types.named(Types.entry(Types.newEntryType(entry)), entry));
        }
        if (!isEntry(bill, entry)) {
            throw new IllegalArgumentException("rule map: " + entry + " of " + bill.getDataEntityType().getName()
                    + " is not an entry");
        }
    }

    private static boolean isEntry(DynamicObject object, String name) {
        DynamicProperty property = object.getDataEntityType().getProperty(name);
        return property instanceof EntryProp;
    }

    private static void setIfPresent(DynamicObject object, String field, Object value) {
        if (object.containsProperty(field)) {
            object.set(field, value);
        }
    }

    private static JSONObject link(DynamicObject source, String sourceEntry, Object sourceRowId, DynamicObject target,
            String targetEntry, Object targetRowId) {
        JSONObject link = new JSONObject(true);
        link.put("source", source.getDataEntityType().getName());
        link.put("sourceId", source.getPkValue());
        link.put("sourceEntry", sourceEntry);
        link.put("sourceRowId", sourceRowId);
        link.put("target", target.getDataEntityType().getName());
        link.put("targetId", target.getPkValue());
        link.put("targetEntry", targetEntry);
        link.put("targetRowId", targetRowId);
        return link;
    }

    /** The run's link records, starting with the script's "links". */
    static List<JSONObject> links() {
        Host host = Host.get();
        List<JSONObject> links = LINKS.get(host);
        if (links == null) {
            links = new ArrayList<>();
            JSONArray given = host.script.getJSONArray("links");
            for (int i = 0; given != null && i < given.size(); i++) {
                links.add(given.getJSONObject(i));
            }
            LINKS.put(host, links);
        }
        return links;
    }

    /** The link records that lead to these target bills. */
    static JSONArray linksTo(List<DynamicObject> targets) {
        JSONArray found = new JSONArray();
        for (JSONObject link : links()) {
            for (DynamicObject target : targets) {
                if (same(link.get("targetId"), target.getPkValue())
                        && target.getDataEntityType().getName().equals(link.getString("target"))) {
                    found.add(Json.toJson(link));
                }
            }
        }
        return found;
    }

    /** The stored target bills made from these bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> found = new LinkedHashMap<>();
        for (JSONObject link : links()) {
            if (entity.equals(link.getString("source")) && contains(ids, link.get("sourceId"))
                    && Store.get().find(link.getString("target"), link.get("targetId")) != null) {
                add(found, link.getString("target"), link.get("targetId"));
            }
        }
        return found;
    }

    /** The source rows of these entry rows of the entity. */
    public static List<BFRow> loadSourceRowIds(String entity, String entryKey, Long[] rowIds) {
        List<BFRow> found = new ArrayList<>();
        for (JSONObject link : links()) {
            if (entity.equals(link.getString("target")) && entryKey.equals(link.getString("targetEntry"))
                    && contains(rowIds, link.get("targetRowId"))) {
                found.add(new BFRow(link.getString("source"), link.get("sourceId"), link.getString("sourceEntry"),
                        link.get("sourceRowId")));
            }
        }
        return found;
    }

    private static boolean contains(Long[] ids, Object id) {
        for (Long candidate : ids) {
            if (same(candidate, id)) {
                return true;
            }
        }
        return false;
    }

    private static void add(Map<String, HashSet<Long>> found, String entity, Object id) {
        HashSet<Long> ids = found.get(entity);
        if (ids == null) {
            ids = new HashSet<>();
            found.put(entity, ids);
        }
        ids.add(id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString()));
    }

    /** Whether two ids are the same id (ids from the script may be Integer, those made here Long). */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a != null && b != null && a.toString().equals(b.toString());
    }

    static List<String> names(Object names) {
        List<String> list = new ArrayList<>();
        if (names instanceof JSONArray) {
            list.addAll(((JSONArray) names).toJavaList(String.class));
        } else if (names != null) {
            list.add(names.toString());
        }
        return list;
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }
}
