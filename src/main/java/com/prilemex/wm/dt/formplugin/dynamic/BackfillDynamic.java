/*
 * Runs a small popup form that edits an operator and an operation time and hands them back to the
 * form that opened it. afterCreateNewData fills both fields from the opener's custom parameters,
 * and a click on OK or Cancel sends the result back with returnDataToParent and then closes the
 * popup.
 */
package com.prilemex.wm.dt.formplugin.dynamic;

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

public class BackfillDynamic extends AbstractBillPlugIn {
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
            HashMap<String, Object> hashMap = new HashMap<>();
            DynamicObject useroperators = (DynamicObject) this.getModel().getValue("yem_useroperators");
            Date dateoperate = (Date) this.getModel().getValue("yem_dateoperate");

            // Each key is put only when its field is set, so the parent receives a map with zero,
            // one or both entries, while Cancel sends null instead of a map.
            if (useroperators!=null){
                hashMap.put("yem_useroperators",useroperators);
            }
            if (dateoperate!=null){
                hashMap.put("yem_dateoperate",dateoperate);
            }

            this.getView().returnDataToParent(hashMap);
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
        Map<String, Object> maps = showParameter.getCustomParams();

        //操作人
        long useroperators = (Long)maps.get("yem_useroperators");
        this.getModel().setValue("yem_useroperators", useroperators);

        //操作时间
        String dateStr = (String)maps.get("yem_dateoperate");
        // A null or empty time string returns here, leaving the time field unset.
        if (StringUtils.isEmpty(dateStr)){
            return;
        }

        // The incoming string is parsed with this 24-hour pattern, with date and time separated by
        // a single space.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(dateStr);
            this.getModel().setValue("yem_dateoperate",date);
        } catch (ParseException ex) {
        }
    }
}
