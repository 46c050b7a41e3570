/*
 * Lists the records of the base data form named by the billkey custom parameter and returns the
 * user's chosen rows to the opener. afterCreateNewData loads id, name and number for every record
 * and writes one grid row each, copying the caption, number and id. The OK button and a row
 * double-click both go through returnData. That method gathers the entity of each selected row
 * into a list, returns it to the parent and closes the dialog.
 */
package com.prilemex.wm.cm.formplugin.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 绑定基础资料
 */
public class BaseDataSelectEdit extends AbstractFormPlugin implements ClickListener, RowClickEventListener {

    /**
     * Grid key shared by initialize, afterCreateNewData and returnData.
     */
    String entryKey = "yem_entryentity";


    @Override
    public void initialize() {
        this.addClickListeners("yem_btnok");
        EntryGrid entryGrid = this.getView().getControl(entryKey);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        String billkey = (String) this.getView().getFormShowParameter().getCustomParams().get("billkey");
        // A missing or empty billkey leaves the grid empty.
        if (StringUtils.isNotEmpty(billkey)) {
            // With a null filter every record is loaded. For example, three records give three new
            // rows, and i walks rowIndexs[0] to rowIndexs[2] in load order.
            DynamicObject[] bills = BusinessDataServiceHelper.load(billkey,
                    "id,name,number", null);

            int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, bills.length);
            int i = 0;
            for (DynamicObject bill : bills) {
                LocaleString locStr = new LocaleString();
                // Only the Chinese and English values of the name are copied into the caption.
                locStr.setLocaleValue_zh_CN(bill.getLocaleString("name").getLocaleValue_zh_CN());
                locStr.setLocaleValue_en(bill.getLocaleString("name").getLocaleValue_en());
                model.setValue("yem_fcaption", locStr, rowIndexs[i]);
                model.setValue("yem_fvalue", bill.getString("number"), rowIndexs[i]);
                model.setValue("yem_baseid", bill.getString("id"), rowIndexs[i]);
                i++;
            }
        }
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
     * 返回选中行数据
     */
    private void returnData() {
        // 将行对象赋值给关联数据对象
        EntryGrid entryGrid = this.getView().getControl(entryKey);
        int[] selectRows = entryGrid.getSelectRows();
        //行数据
        List<DynamicObject> list = new ArrayList<>();
        // If nothing is selected, an empty list is returned.
        for (int rowIndex : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryKey, rowIndex);
            list.add(entryRowEntity);
        }
        this.getView().returnDataToParent(list);
        this.getView().close();
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // A double-click returns the grid's selected rows, the same as OK.
        returnData();
        this.getView().close();
    }
}
