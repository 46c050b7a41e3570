/*
 * Works out a contract signing state from the attachment types tagged on the current form's
 * attachments and writes it to yem_singstate. Three types are looked up by name for the form:
 * original, single-signed and double-signed. The tag field holds JSON whose values are type ids,
 * and each type's id is checked against every value. A later check overwrites an earlier one, so
 * double-signed ("D") beats single-signed ("B" or "C"), which beats the default "A".
 */
package com.prilemex.wm.utils;

import cfca.svs.api.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AttachmentTypeUtils {

    public void SignStateUpdate(String formKey, IFormView view) {
        // A type not set up for this form is null, and its check below is skipped.
        DynamicObject scriptSign = attachType(formKey,"合同原件");
        DynamicObject oneSign = attachType(formKey,"合同单签");
        DynamicObject doubleSign = attachType(formKey,"合同双签");
        String selectFiltes = "tpv_attachmentcon_tag，yem_singstate";
        String yem_signing = (String)view.getModel().getValue("yem_signing");
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        String yem_attachmentcon = dataEntity.getString("yem_attachmentcon_tag");
        JSONObject json = new JSONObject();
        if(!StringUtil.isEmpty(yem_attachmentcon)){
            json =  JSONObject.parseObject(yem_attachmentcon);
        }
        // 依次匹配原件、单签、双签附件类型，后匹配到的覆盖先前的签署状态
        String singstate = "A";
        // With an empty tag field the map has no keys, so the state stays "A".
        Set<String> keyed = json.keySet();
        if(scriptSign != null){
            String typeId = scriptSign.getPkValue().toString();
            for(String keys : keyed){
                if(json.getString(keys).equals(typeId)){
                    singstate = "A";
                }
            }
        }
        if(oneSign != null){
            String typeId = oneSign.getPkValue().toString();
            for(String keys : keyed){
                if(json.getString(keys).equals(typeId)){
                    // A single-signed attachment gives "B" when yem_signing is "A" and "C" for any
                    // other value.
                    if(yem_signing.equals("A")) {
                        singstate = "B";
                    }else{
                        singstate = "C";
                    }
                }
            }
        }
        if(doubleSign != null){
            String typeId = doubleSign.getPkValue().toString();
            for(String keys : keyed){
                if(json.getString(keys).equals(typeId)){
                    singstate = "D";
                }
            }
        }
        view.getModel().setValue("yem_singstate", singstate);
    }

    /**
     * Matches on both the type name and the number of the form bound to the type; null when none
     * match.
     */
    private DynamicObject attachType(String formKey, String attachTypeName){
        DynamicObject attachmenttypeSQ;
        attachmenttypeSQ = BusinessDataServiceHelper.loadSingle("yem_bd_attachmenttype", "id,name,number", new QFilter[]{new QFilter("name","=",attachTypeName),new QFilter("yem_bill.number","=",formKey)});
        return attachmenttypeSQ;
    }

}
