/*
 * Manages withdrawing and restoring a purchase order through two toolbar buttons. yem_hentity
 * opens the yem_sm_listremorse form as a modal dialog, passing any existing yem_listremorse
 * remark. When the dialog closes, its returned text becomes the remark, yem_closestatus becomes
 * "C", the push and version buttons are disabled and yem_fhdentity is enabled. yem_fhdentity
 * reverses this: it clears the remark and sets status "A". afterBindData reapplies the visibility
 * and enablement from yem_closestatus, so a reopened bill matches its stored state.
 */
package com.prilemex.wm.dt.formplugin.form;

import com.alibaba.nacos.common.utils.StringUtils;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurordermorseFormPlugin extends AbstractBillPlugIn {
    /**
    * tbmain ：是按钮套件标识，意味它跟按钮主键产生联系，一方面能够获取按钮，另一方面可以取到相应的按钮位置。
     */
    private static final String KEY_MBAR = "tbmain";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar mbar = getView().getControl(KEY_MBAR);
        // Without this listener, itemClick receives no clicks from the tbmain toolbar.
        mbar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // dataEntity is fetched before either branch and is the object each case saves.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String strItemKey = evt.getItemKey();
        switch (strItemKey){
            case "yem_hentity":
                listremorse();
                //保存单据
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                break;
            case "yem_fhdentity":
                //将暂存值变成空值
                this.getModel().setValue("yem_listremorse","");
                //设置字段不可见
                this.getView().setVisible(false,new String[]{"yem_listremorse"});
                //恢复后，悔单状态为  未悔单
                this.getModel().setValue("yem_closestatus","A");
                //控制按钮可用
                this.getView().setEnable(true,new String[]{"bar_push","yem_newversion",
                    "yem_effectchange","yem_versionhistory","yem_hentity"});
                this.getView().setEnable(false,new String[]{"yem_fhdentity"});
                //保存单据
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                break;
            default:
                break;
        }
    }

    /**
     * 悔单操作
     */
    private void listremorse(){
        showReasonForm("yem_sm_listremorse","yem_hentity");
    }
    /**
     * 返回 弹出框
     * @param cdform    弹出框的窗体标识
     * @param button  关闭回调的操作标识
     */
    public void showReasonForm(String cdform, String button) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId(cdform);//弹出框的窗体标识
        //获取悔单备注传给新增页面
        Map<String, Object> customerParam = showInfoForm();
        formShowParameter.setCustomParams(customerParam);
        // The callback id is the button key, which closedCallBack compares with "yem_hentity" to
        // decide whether to apply the result.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, button));
        this.getView().showForm(formShowParameter);

    }


    /**
     * 获取带入的条目值
     */
    private Map<String, Object> showInfoForm() {
        DynamicObject MaterialInfo = getModel().getDataEntity(true);
        HashMap<String, Object> customerParam = new HashMap<>();
        String yem_greyreson = MaterialInfo.getString("yem_listremorse");
        // An empty remark is not passed on, so a first withdrawal opens the dialog with no
        // parameters.
        if(!"".equals(yem_greyreson)) {
            //传参
            customerParam.put("yem_listremorse", yem_greyreson);
        }
        return customerParam;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        DynamicObject dataEntity = getView().getModel().getDataEntity(true);
        Object returnData = evt.getReturnData();
        // A dialog closed without return data skips the update, but the bill is still saved below.
        if (StringUtils.equals(evt.getActionId(),"yem_hentity") && null != evt.getReturnData()) {
            //获取返回值
            HashMap<String, Object> customData = (HashMap<String, Object>) returnData;
            setInwardInfo(customData);
        }
        //保存单据
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }

    /**
     * 设置字段值将返回的值赋与字段
     */
    private void setInwardInfo (HashMap<String, Object> customer){
        // The dialog's text is read under the key yem_largetextfield. A map without that key
        // writes null to the remark.
        this.getModel().setValue("yem_listremorse", customer.get("yem_largetextfield"));
        //设置字段可视
        this.getView().setVisible(true,new String[]{"yem_listremorse"});
        //悔单成功后，悔单状态为  已悔单
        this.getModel().setValue("yem_closestatus","C");
        //控制按钮不可用
        this.getView().setEnable(false,new String[]{"bar_push","yem_newversion","yem_effectchange","yem_versionhistory","yem_hentity"});
        this.getView().setEnable(true,new String[]{"yem_fhdentity"});
        //提示  悔单成功
        this.getView().showSuccessNotification("悔单成功");
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The remark and the button states follow yem_closestatus after every bind.
        if ("C".equals(this.getModel().getValue("yem_closestatus"))) {
            this.getView().setVisible(true,new String[]{"yem_listremorse"});
            this.getView().setEnable(false,new String[]{"bar_push","yem_newversion","yem_effectchange","yem_versionhistory","yem_hentity"});
            this.getView().setEnable(true,new String[]{"yem_fhdentity"});
        } else {
            // Any status other than "C", empty included, hides the remark. Button enablement is
            // then left as the form defines it.
            this.getView().setVisible(false,new String[]{"yem_listremorse"});
        }
    }
}
