/*
 * Drives a dialog that edits broken-bag quantities per source row and returns them to the form
 * that opened it. On creation, afterCreateNewData turns the opener's custom parameters into entry
 * rows. Each key is a source row id and each value is a map of field values. On OK, click gathers
 * each row's id and broken-bag quantity into a map, returns it to the parent and closes. On
 * cancel, it returns null and closes. The parent tells the two apart by null versus a map.
 */
package com.prilemex.wm.dt.formplugin.form;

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

public class Brokenbag extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons reach click; other controls on the dialog never raise it.
        this.addClickListeners("btncancel","btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source =(Control) evt.getSource();
        // Key comparison uses the druid helper, which also accepts null keys without throwing.
        if(StringUtils.equals(source.getKey(),"btnok")){
            DynamicObjectCollection yemBillentry = this.getModel().getEntryEntity("yem_billentry");
            HashMap<String, Object> map = new HashMap<>();
            // Keys are the row id as a string, so two rows with the same id keep only the later
            // quantity; for example rows (1234, 2) then (1234, 5) return {"1234": 5}.
            for (DynamicObject dynamicObject : yemBillentry) {
                int yemRecordrow = dynamicObject.getInt("yem_recordrow");//所传行号，单据上记录的时fentry_id
                int yemBrokenbagquantity = dynamicObject.getInt("yem_brokenbagquantity");//破袋数量
                map.put(yemRecordrow+"",yemBrokenbagquantity);//将所传的行号和齐破袋数量放入到对象中
            }
            // The data must be set before close so the parent's close callback receives it.
            this.getView().returnDataToParent(map);
            this.getView().close();
        }else if(StringUtils.equals(source.getKey(),"btncancel")){
            this.getView().returnDataToParent(null);
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The opener's parameters arrive as a raw map and are cast unchecked; each value is
        // expected to be a nested map.
        Map<String, Object> map = (Map) showParameter.getCustomParams();//接收到从单据传过来的数据
        if (map == null){ //没有传值，直接返回
            return;
        }
        //表体有实体
        DynamicObjectCollection yemBillentry = this.getModel().getEntryEntity("yem_billentry");

        //开始循环向表体录数据
        Iterator<String> iterator = map.keySet().iterator();//使用迭代器遍历接收到的map
        // index counts the rows this loop adds, so it points at the row just added only while the
        // entry was empty before the loop.
        int index = 0;
        while (iterator.hasNext()){//使用迭代器正常接收从单据传过来的数据情况下
            yemBillentry.addNew();//新增一行
            String recordRow = iterator.next();//数据结构是{"1234":{"yem_material":"","yem_contractname":"aaf","yem_invoicename":"啊噶他阿斯达"}}
            // A single entry whose value is a String ends the method after the blank row was
            // added, leaving that row unfilled.
            if (map.size()==1){
                Object valueClass = map.get(recordRow);
                if (valueClass instanceof String){
                    return;
                }
            }
            //第一层
            this.getModel().setValue("yem_recordrow",Integer.valueOf(recordRow),index);//录入所传行号数据
            // An unchecked cast: a non-map value that gets past the single-String check above
            // raises ClassCastException here.
            Map<String,Object> mapRow =(Map) map.get(recordRow);//取出第一层的值，数据结构是{"1234":{"yem_material":"","yem_contractname":"aaf","yem_invoicename":"啊噶他阿斯达"}}
            //第二层
            Iterator<String> mapRowITer = mapRow.keySet().iterator();
            // Only the ten listed field names are copied into the row; any other key in the nested
            // map is ignored.
            while (mapRowITer.hasNext()){
                String name = mapRowITer.next();
                if(StringUtils.equals(name,"yem_material")){
                    this.getModel().setValue("yem_material",mapRow.get(name),index);
                }
                else if (StringUtils.equals(name,"yem_contractname")){
                    this.getModel().setValue("yem_contractname",mapRow.get(name),index);
                }
                else if (StringUtils.equals(name,"yem_invoicename")){
                    this.getModel().setValue("yem_invoicename",mapRow.get(name),index);
                }
                else if (StringUtils.equals(name,"yem_materialspec")){
                    this.getModel().setValue("yem_materialspec",mapRow.get(name),index);
                }
                else if (StringUtils.equals(name,"yem_texture")){
                    this.getModel().setValue("yem_texture",mapRow.get(name),index);
                }
                else if (StringUtils.equals(name,"yem_producingarea")){
                    this.getModel().setValue("yem_producingarea",mapRow.get(name),index);
                }
                else if (StringUtils.equals(name,"yem_qty")){
                    this.getModel().setValue("yem_qty",mapRow.get(name),index);
                }
                else if (StringUtils.equals(name,"yem_brokenbagquantity")){
                    this.getModel().setValue("yem_brokenbagquantity",mapRow.get(name),index);
                }
                else if (StringUtils.equals(name,"yem_other")){
                    this.getModel().setValue("yem_other",mapRow.get(name),index);
                }
                else if (StringUtils.equals(name,"yem_unit")){
                    this.getModel().setValue("yem_unit",mapRow.get(name),index);
                }
            }
            // Incrementing after all fields are set keeps the next source row on the next new
            // entry row.
            index++;//行号要和所传数据行号一致
        }
    }
}
