/*
 * Backs a dialog for entering the reason an item is listed. afterCreateNewData prefills the text
 * field yem_largetextfield_tag from the caller's custom parameter yem_greyreson. beforeClick
 * refuses OK while that field is null or empty. click returns the text to the parent under the key
 * yem_largetextfield and closes; cancel only closes.
 */
package com.prilemex.wm.rm.formplugin.dynamic;

import com.alibaba.nacos.common.utils.StringUtils;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 列入原因填写
 */
public class RegigreEdit extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering both keys here is what routes their clicks to click and beforeClick below.
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control  source = (Control ) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals("btnok", key)) {
            //将填写的原因返回给父页面
            HashMap<String, Object> hashMap = new HashMap<>();

            String yemLargetextfield = (String)this.getModel().getValue("yem_largetextfield_tag");
            // The returned map uses the key yem_largetextfield, which is the name the parent must
            // read; the dialog's own field key differs.
            hashMap.put("yem_largetextfield",yemLargetextfield);
            this.getView().returnDataToParent( hashMap);
            this.getView().close();
        } else {
            // Any other registered key, here btncancel, closes with nothing sent to the parent.
            this.getView().close();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control  source = (Control ) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals("btnok", key)) {
            String yemLargetextfield = (String)this.getModel().getValue("yem_largetextfield_tag");
            // A null value or an empty string blocks OK.
            if(yemLargetextfield == null || "".equals(yemLargetextfield)){
                this.getView().showTipNotification("请填写列入原因");
                // The cancelled event keeps the OK action from running; whitespace-only text is
                // not caught by this check.
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        //获取单据表单页面上的参数
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        //获取自定义参数
        Map<String, Object> maps = showParameter.getCustomParams();
        //不良原因
        String yem_greyreson = (String)maps.get("yem_greyreson");
        // A missing parameter leaves the field null, so OK stays blocked until a reason is typed;
        // a non-String value throws ClassCastException at the cast.
        this.getModel().setValue("yem_largetextfield_tag", yem_greyreson);
    }
}
