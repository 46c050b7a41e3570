/*
 * Dialog form plugin that takes an operator id and a date string from the form that opened it,
 * shows them in its fields, and hands the edited values back. afterCreateNewData fills the fields
 * from the custom parameters when the form opens. click sends a map of the non-null field values
 * to the parent on "btnok", or null on "btncancel", and closes the view in both cases. The parent
 * tells the two outcomes apart by null versus a map, and the map may be empty.
 */
package com.prilemex.wm.dt.formplugin.form;

import com.alibaba.druid.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

public class backfillFormPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons must be registered here, or click never receives their events.
        this.addClickListeners("btncancel","btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(),"btnok")){

            // The map keys match the field keys, so the parent reads each value under the same
            // name, and a blank field is simply absent from the map.
            Map<String, Object> hashMap = new HashMap<>();
            DynamicObject useroperators = (DynamicObject) this.getModel().getValue("yem_useroperators");
            Date dateoperate = (Date) this.getModel().getValue("yem_dateoperate");
            if (useroperators != null) {
                hashMap.put("yem_useroperators",useroperators);
            }
            if (dateoperate != null){
                hashMap.put("yem_dateoperate",dateoperate);
            }

            this.getView().returnDataToParent(hashMap);
            this.getView().close();
        }else if (StringUtils.equals(source.getKey(),"btncancel")){
            this.getView().returnDataToParent(null);
            this.getView().close();
        }
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        Map<String, Object> maps = showParameter.getCustomParams();
       // The caller must pass the operator as a long id, and the field is set from that id.
       long useroperatorsId = (long)maps.get("yem_useroperators");
       this.getModel().setValue("yem_useroperators",useroperatorsId);


        String dateStr = (String)maps.get("yem_dateoperate");
        //如果为空就退出
        if(StringUtils.isEmpty(dateStr)){
            return;
        }
            // The string must fit this pattern exactly, year-month-day then hours:minutes:seconds;
            // otherwise parse fails and the date field stays empty.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = sdf.parse(dateStr);
                this.getModel().setValue("yem_dateoperate",date);
            } catch (ParseException e1) {

            }
    }
}
