// Stand-in for the host platform: the runner's "report" step, a query of a report's data plug-in.
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.plugin.AbstractReportFormPlugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {"report": cls, "filter": {field: value}, "group": {"by": [fields], "agg": [{"function": f, "field": x,
 * "alias": a}]}, "reportForm": {"form": formId, "entity": e, "plugin": cls or [..], "controls": {..},
 * "actions": [..]}}: builds the ReportQueryParam from the filter ({"$ref": entity, "id": N} is the stored object, an
 * array of them (or an empty array) a collection, "yyyy-MM-dd[ HH:mm:ss]" a date), runs the data plug-in's query
 * and prints the rows. "group" sums up the rows as a report's grouping does: f is sum, count, max, min or a
 * CustomAggFunction class. With "reportForm", the report form (its filter panel, entity e) is first opened with its
 * plug-ins and the form step's actions; the filter is then the panel's values with "filter" laid over them, and the
 * query runs only when every report form plug-in's verifyQuery accepts it. Prints {"form": what the form showed,
 * "verified": .., "rows"}.
 */
public final class ReportStep implements Step {

    @Override
    public Object run(JSONObject step, Host host) throws Throwable {
        JSONObject form = step.getJSONObject("reportForm");
        ReportView view = form == null ? null : open(form, host);
        Map<String, Object> values = new LinkedHashMap<>();
        if (view != null) {
            DynamicObject panel = view.getModel().getDataEntity();
            for (IDataEntityProperty property : panel.getDataEntityType().getProperties()) {
                if (!"id".equals(property.getName()) && !(property instanceof EntryProp)) {
                    values.put(property.getName(), panel.get(property.getName()));
                }
            }
        }
        JSONObject given = step.getJSONObject("filter");
        if (given != null) {
            for (Map.Entry<String, Object> e : given.entrySet()) {
                values.put(e.getKey(), value(e.getValue()));
            }
        }
        ReportQueryParam param = new ReportQueryParam(new FilterInfo(values));
        boolean verified = true;
        for (AbstractFormPlugin plugin : view == null ? new ArrayList<AbstractFormPlugin>() : view.plugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                verified &= ((AbstractReportFormPlugin) plugin).verifyQuery(param);
            }
        }
        List<Map<String, Object>> rows = null;
        if (verified) {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) TaskStep.newInstance(step.getString("report"));
            DataSet dataSet = plugin.query(param, null);
            JSONObject group = step.getJSONObject("group");
            if (dataSet != null && group != null) {
                dataSet = group(dataSet, group);
            }
            rows = dataSet == null ? null : Rows.of(dataSet);
        }
        if (view == null) {
            return rows;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("form", view.describe());
        result.put("verified", verified);
        result.put("rows", rows);
        return result;
    }

    /** Opens the report form as the form step opens a form, and carries out its actions. */
    private static ReportView open(JSONObject form, Host host) throws Throwable {
        String formId = form.getString("form");
        List<String> plugins = host.formPlugins(formId, form.get("plugin"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        ReportView view = new ReportView(formId, form.containsKey("entity") ? form.getString("entity") : formId, parameter, plugins);
        view.step = form;
        Controls.declare(view, form);
        view.open(null);
        JSONArray actions = form.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            try {
                FormStep.act(view, actions.getJSONObject(i));
            } catch (Throwable t) {
                view.show("exception", HostRunner.message(t)).put("action", i + 1);
            }
        }
        return view;
    }

    private static Object value(Object given) {
        if (given instanceof String && ((String) given).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return JSON.parseObject('"' + given.toString() + '"', Date.class);
        }
        if (given instanceof JSONArray) {
            List<Object> items = new ArrayList<>();
            boolean objects = true; // an empty multi-select value is an empty collection
            for (Object item : (JSONArray) given) {
                Object value = value(item);
                objects &= value instanceof DynamicObject;
                items.add(value);
            }
            if (objects) {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                items.forEach(item -> collection.add((DynamicObject) item));
                return collection;
            }
            return items;
        }
        return CallStep.convert(given, Object.class, Object.class, null);
    }

    private static DataSet group(DataSet dataSet, JSONObject group) throws Exception {
        GroupbyDataSet grouping = dataSet.groupBy(group.getJSONArray("by").toArray(new String[0]));
        JSONArray aggs = group.getJSONArray("agg");
        for (int i = 0; aggs != null && i < aggs.size(); i++) {
            JSONObject agg = aggs.getJSONObject(i);
            String function = agg.getString("function");
            String field = agg.getString("field");
            String alias = agg.getString("alias");
            switch (function) {
                case "sum":
                    grouping.sum(field, alias);
                    break;
                case "count":
                    grouping.count(alias);
                    break;
                case "max":
                    grouping.max(field, alias);
                    break;
                case "min":
                    grouping.min(field, alias);
                    break;
                default:
                    grouping.agg((CustomAggFunction<?>) TaskStep.newInstance(function), field, alias);
            }
        }
        return grouping.finish();
    }
}
