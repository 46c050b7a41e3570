// Stand-in for the host platform: what to show as a list (bill form id, filters, lookup and multi-select).
package kd.bos.list;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    @Override
    public JSONObject hostDescribe() {
        JSONObject json = super.hostDescribe();
        json.put("billFormId", billFormId);
        json.put("lookUp", lookUp);
        json.put("multiSelect", multiSelect);
        json.put("filters", texts(listFilterParameter));
        if (!treeFilterParameter.hostFilters().isEmpty()) {
            json.put("treeFilters", texts(treeFilterParameter));
        }
        return json;
    }

    /** The parameter as JSON text, the bill form id under "BillFormId" (as the client gets it). */
    @Override
    public String toString() {
        JSONObject json = hostDescribe();
        json.put("BillFormId", billFormId);
        return json.toJSONString();
    }

    private static JSONArray texts(ListFilterParameter parameter) {
        JSONArray texts = new JSONArray();
        for (QFilter filter : parameter == null ? new java.util.ArrayList<QFilter>() : parameter.hostFilters()) {
            texts.add(String.valueOf(filter));
        }
        return texts;
    }
}
