/*
 * Shows combo items passed in the comboProp custom parameter as grid rows and returns the focused
 * row to the opener. Each item is a map whose ImageKey, CnName, EnName and Value entries fill the
 * image key, the bilingual caption and the value. The OK button and a row double-click both call
 * returnData. That method returns the single focused row entity and closes the dialog.
 */
package com.prilemex.wm.cm.formplugin.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ComboItemsSelectEdit extends AbstractFormPlugin implements ClickListener, RowClickEventListener {

    String entryKey = "yem_entryentity";

    @Override
    public void initialize() {
        this.addClickListeners("yem_btnok");
        EntryGrid entryGrid = this.getView().getControl(entryKey);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object value = this.getView().getFormShowParameter().getCustomParams().get("comboProp");
        // Any value that is not a List, including a missing one, becomes an empty list. The cast
        // to a list of maps is unchecked.
        List<Map<String, Object>> items = value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<>();
        if (items != null && items.size() > 0) {
            IDataModel model = this.getModel();
            // Rows are created in one batch. For example, two items give two rows, and i indexes
            // rowIndexs in item order.
            int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, items.size());
            int i = 0;
            for (Map<String, Object> item : items) {
                model.setValue("yem_fimagekey", item.get("ImageKey"), rowIndexs[i]);
                LocaleString locStr = new LocaleString();
                locStr.setLocaleValue_zh_CN((String) item.get("CnName"));
                locStr.setLocaleValue_en((String) item.get("EnName"));
                model.setValue("yem_fcaption", locStr, rowIndexs[i]);
                model.setValue("yem_fvalue", item.get("Value"), rowIndexs[i]);
                i++;
            }
        }
        // The items are stored in the page cache as JSON under the key value, even when empty, in
        // which case the stored text is [].
        this.getPageCache().put("value", SerializationUtils.toJsonString(items));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "yem_btnok":
                returnData();
                break;
        }
    }


    /**
     * 返回焦点行数据
     */
    private void returnData() {
        // 将行对象赋值给关联数据对象
        EntryGrid entryGrid = this.getView().getControl(entryKey);
        // The focused row is returned rather than the selection, so only one row's entity goes
        // back.
        int rowIndex = entryGrid.getEntryState().getFocusRow();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryKey, rowIndex);
        this.getView().returnDataToParent(entryRowEntity);
        this.getView().close();
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        returnData();
        this.getView().close();
    }
}
