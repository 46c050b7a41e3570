/*
 * Records and withdraws a remorse reason on a bill from its main toolbar. Clicking yem_hentity
 * opens the modal form yem_sm_listremorse, passing any existing yem_listremorse text. When that
 * form returns data under the same action id, the text is written back, closestatus becomes "C",
 * the push and version buttons are disabled and yem_fhdentity is enabled. Clicking yem_fhdentity
 * reverses this: it clears and hides the text, sets closestatus to "A" and re-enables the buttons.
 * The bill is saved through the save service after each handled click and after each close
 * callback.
 */
package com.prilemex.wm.dt.formplugin.form;

import com.alibaba.nacos.common.utils.StringUtils;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 悔单动态表单插件
 */
public class SaloutistermorseFormPlugin extends AbstractBillPlugIn {
    /**
     * 工具栏的标识
     */
    private final static String KEY_MBAR = "tbmain";

    /**
     * Without this registration itemClick would not receive clicks from the tbmain toolbar.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar mbar = this.getView().getControl(KEY_MBAR);
        mbar.addItemClickListener(this);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Fetched before the switch. For yem_fhdentity, the setValue calls change this same object
        // before it is saved.
        DynamicObject dynamicObject= this.getModel().getDataEntity(true);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "yem_hentity":
                // The form opens and this method returns without waiting for it, so the save below
                // runs before the child form returns. The reason itself is written and saved again
                // in closedCallBack.
                listremorse();
                //保存单据
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                break;
            case "yem_fhdentity":
                this.getModel().setValue("yem_listremorse","");
                this.getView().setVisible(false,"yem_listremorse");
                this.getModel().setValue("closestatus","A");
                this.getView().setEnable(true,"bar_push","yem_newversion","yem_effectchange","yem_versionhistory","yem_hentity");
                this.getView().setEnable(false,"yem_fhdentity");
                //保存单据
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                break;
            default:
                // Any other toolbar item returns without saving.
                return;
        }
    }

    /**
     * 记录悔单的信息 子动态表单
     */
    private void listremorse() {
        // The button key doubles as the callback action id that closedCallBack checks.
        String dynamicform="yem_sm_listremorse";
        String button="yem_hentity";
        showReasonForm(dynamicform,button);
    }
/*******************************************通配的子模态动态表单方法**************************************/


    /**
     * 父向子动态表单传值的 插件页面
     * @param dynamicform 子动态表单的id
     * @param button 传值 按钮的工具栏标识
     */

    public  void showReasonForm(String dynamicform ,String button)
    {
        //创建表单
        FormShowParameter showParameter = new FormShowParameter();
        //设置新增状态
        showParameter.setStatus(OperationStatus.ADDNEW);
        //设置显示类型
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置表单的id
        showParameter.setFormId(dynamicform);

        // Custom params carry the current reason. The callback is tagged with the button key so
        // that its return can be told apart from other child forms.
        Map<String,Object> map=showInfoForm();
        showParameter.setCustomParams(map);
        showParameter.setCloseCallBack(new CloseCallBack(this,button));
        //显示表单
        this.getView().showForm(showParameter);
    }

    /***************************************父页面参数传递************************************************************************/

    /**
     * 获取当前单据的悔单原因，传给子动态表单
     */
    private Map<String,Object> showInfoForm()
    {
        //获取模型
        DynamicObject dynamicObject= this.getModel().getDataEntity(true);
        //返回的map
        HashMap<String, Object> hashMap = new HashMap<>();
        String yem_greyreson=dynamicObject.getString("yem_listremorse");
        // An empty reason is not passed at all, so the child form gets no yem_listremorse
        // parameter.
        if(!"".equals(yem_greyreson)){
            hashMap.put("yem_listremorse",yem_greyreson);
        }
        return  hashMap;
    }

    /***********************************子页面返回任务处理方法*****************************************************************/
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        IDataModel model = this.getView().getModel();
        DynamicObject dynamicObject = model.getDataEntity(true);
        //返回的数据
        Object returnDate=evt.getReturnData();
        // If the return data is null or comes from another action, nothing is written, but the
        // bill below is still saved.
        if(StringUtils.equals(evt.getActionId(),"yem_hentity") && null!=evt.getReturnData() ){//悔单按钮来的返回数据
            // The cast requires the child form to return a HashMap.
            HashMap<String,Object> values=(HashMap<String,Object>)returnDate;
            setInwardInfo(values);
        }
        //保存单据
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 悔单回写，将文本打入悔单内
     * @param values  子表单返回的信息
     */
    private void setInwardInfo(HashMap<String, Object> values) {
        // The text comes from the child form's yem_largetextfield key.
        this.getModel().setValue("yem_listremorse",values.get("yem_largetextfield"));
        this.getView().setVisible(true,"yem_listremorse");
        // Status "C" together with the disabled buttons locks the bill. Only yem_fhdentity, which
        // sets "A" again, undoes this.
        this.getModel().setValue("closestatus","C");
        this.getView().setEnable(false,"bar_push","yem_newversion","yem_effectchange","yem_versionhistory","yem_hentity");
        this.getView().setEnable(true,"yem_fhdentity");
        this.getView().showSuccessNotification("悔单成功");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs on every data bind, so the reason field starts hidden even when a reason is stored.
        // Only setInwardInfo makes it visible.
        super.afterBindData(e);
        //隐藏自由文本框
        this.getView().setVisible(false,"yem_listremorse");
    }

}
