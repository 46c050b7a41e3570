/*
 * Keeps a clause type's name in step with its number, clause name and English name: a change to
 * any of these three rebuilds name from the current values.
 */
package com.prilemex.wm.cm.formplugin.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class ClauseTypeFormPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        switch(name){
            case "yem_chinanum":
            case "yem_clausename":
            case "yem_english":
                this.setClauseName();
                break;
        }
    }

    private void setClauseName() {
        /**
         * 条款类型
         */
        String yem_chinanum = (String) this.getModel().getValue("yem_chinanum");
        /**
         * 条款名称
         */
        String yem_clausename = (String)this.getModel().getValue("yem_clausename");
        /**
         * 英文名称
         */
        String yem_english = (String) this.getModel().getValue("yem_english");

        // With an English name, name becomes a localized string holding number, the 、 separator
        // and clause name in Chinese, plus the English name; otherwise only the joined text is
        // set, e.g. number 一 and clause name 付款 give 一、付款.
        if(StringUtils.isNotEmpty(yem_english)){
            LocaleString locStr = new LocaleString();
            locStr.setLocaleValue_zh_CN(yem_chinanum + "、" + yem_clausename);
            locStr.setLocaleValue_en(yem_english);

            this.getModel().setValue("name", locStr);
        }else{
            this.getModel().setValue("name", yem_chinanum + "、" + yem_clausename);
        }
    }
}
