/*
 * Shows a popup where the user writes a reason in a large text field, prefilled from the opener's
 * yem_listremorse parameter, and returns it on OK. beforeClick blocks OK while the text is empty,
 * so click only sees OK with text present.
 */
package com.prilemex.wm.dt.formplugin.dynamic;

import com.alibaba.nacos.common.utils.StringUtils;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HentityEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //添加按钮监听事件
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // The text read from yem_largetextfield_tag goes back under the key yem_largetextfield.
        // Any other clicked key, here only btncancel, closes without returning data.
        if (StringUtils.equals("btnok",key)){
            HashMap<String, Object> hashMap = new HashMap<>();
            String yemLargetextfield = (String) this.getModel().getValue("yem_largetextfield_tag");
            hashMap.put("yem_largetextfield",yemLargetextfield);
            this.getView().returnDataToParent(hashMap);
            this.getView().close();
        }else {
            this.getView().close();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals("btnok",key)){
            String yemLargetextfield = (String) this.getModel().getValue("yem_largetextfield_tag");
            // An empty reason is stopped, whether null (none passed) or "".
            if (StringUtils.isEmpty(yemLargetextfield)){
                this.getView().showTipNotification("请填写悔单原因");
                // Cancelling the before-click event keeps click from running, so the popup stays
                // open with the tip shown.
                evt.setCancel(true);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> maps = showParameter.getCustomParams();
        // A missing parameter leaves the field null, so OK is blocked until text is typed.
        String yemListremorse = (String)maps.get("yem_listremorse");
        this.getModel().setValue("yem_largetextfield_tag",yemListremorse);
    }
}
