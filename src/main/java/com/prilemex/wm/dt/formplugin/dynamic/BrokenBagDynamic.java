/*
 * Shows a popup grid where the user enters broken-bag quantities for rows of a calling bill, then
 * hands the quantities back keyed by record row. afterCreateNewData builds one grid row for each
 * entry of the opener's custom parameters, where each entry maps a record row number to a map of
 * field values. The OK click reads every grid row back and returns a map from record row to
 * quantity, while Cancel returns null. The record row number is the link between what comes in and
 * what goes out.
 */
package com.prilemex.wm.dt.formplugin.dynamic;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

/**
 * 破包数量界面
 */
public class BrokenBagDynamic extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btncancel", "btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "btnok")) {
            DynamicObjectCollection yemBillentry = this.getModel().getEntryEntity("yem_billentry");
            HashMap<String, Object> map = new HashMap<>();
            // Keys are the record row as a string and values are the quantity as an int, e.g.
            // record row 3 with 5 broken bags gives "3" -> 5. If two grid rows share a record row,
            // only the later quantity is kept.
            for (DynamicObject dynamicObject : yemBillentry) {
                int yemRecordrow = dynamicObject.getInt("yem_recordrow");  //记录行
                int yemBrokenbagquantity = dynamicObject.getInt("yem_brokenbagquantity");
                map.put(yemRecordrow+"",yemBrokenbagquantity);
            }
            // 返回各记录行的破包数量
            this.getView().returnDataToParent(map);
            this.getView().close();
        } else if (StringUtils.equals(source.getKey(), "btncancel")) {
            this.getView().returnDataToParent(null);
            this.getView().close();
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> map = showParameter.getCustomParams();
        if (map==null){
            return;
        }

        DynamicObjectCollection yemBillentry = this.getModel().getEntryEntity("yem_billentry");

        Iterator<String> iterator = map.keySet().iterator();
        // index is the model row that each new entry line lands on, so it assumes the entry is
        // empty when the form is created and grows by one per copied parameter.
        int index = 0;
        while (iterator.hasNext()){
            String recordRow = iterator.next();
            // With a single parameter whose value is a String, no rows are built. With several
            // parameters the checkRightAppId entry is skipped, and every other key must be a
            // numeric record row whose value is a field map.
            if (map.size()==1){
                Object valueClass = map.get(recordRow);
                if (valueClass instanceof String){
                    return;
                }
            } else {
                if (recordRow.equals("checkRightAppId")){
                    continue;
                }
            }


            // Rows appear in the order in which the parameter map iterates its keys, not sorted by
            // record row.
            yemBillentry.addNew();
            this.getModel().setValue("yem_recordrow",Integer.valueOf(recordRow),index);

            Map<String, Object> mapRow = (Map<String, Object>)map.get(recordRow);
            Iterator<String> mapRowITer = mapRow.keySet().iterator();
            // Only the ten listed field names are copied onto the row; any other key in the row
            // map is ignored.
            while (mapRowITer.hasNext()){
                String name = mapRowITer.next();
                if (StringUtils.equals(name,"yem_material")){
                    this.getModel().setValue("yem_material",mapRow.get(name),index);
                } else if (StringUtils.equals(name,"yem_contractname")){
                    this.getModel().setValue("yem_contractname",mapRow.get(name),index);
                } else if (StringUtils.equals(name,"yem_invoicename")){
                    this.getModel().setValue("yem_invoicename",mapRow.get(name),index);
                } else if (StringUtils.equals(name,"yem_materialspec")){
                    this.getModel().setValue("yem_materialspec",mapRow.get(name),index);
                } else if (StringUtils.equals(name,"yem_texture")){
                    this.getModel().setValue("yem_texture",mapRow.get(name),index);
                } else if (StringUtils.equals(name,"yem_producingarea")){
                    this.getModel().setValue("yem_producingarea",mapRow.get(name),index);
                } else if (StringUtils.equals(name,"yem_qty")){
                    this.getModel().setValue("yem_qty",mapRow.get(name),index);
                } else if (StringUtils.equals(name,"yem_brokenbagquantity")){
                    this.getModel().setValue("yem_brokenbagquantity",mapRow.get(name),index);
                } else if (StringUtils.equals(name,"yem_other")){
                    this.getModel().setValue("yem_other",mapRow.get(name),index);
                } else if (StringUtils.equals(name,"yem_unit")){
                    this.getModel().setValue("yem_unit",mapRow.get(name),index);
                }
            }
            index = index+1;
        }


    }
}
