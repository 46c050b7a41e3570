/*
 * Runs a small dialog that edits one purchase order number, yem_procure, and hands it back to the
 * page that opened it. When the dialog is created, afterCreateNewData fills the field from the
 * opener's custom parameter of the same name. Clicking the field opens a modal single-select
 * lookup of pm_purorderbill in view status, and closedCallBack writes the chosen row's bill number
 * into the field. OK returns the current value unless the opener passed judgMent as false. Cancel
 * returns null, and both buttons close the dialog.
 */
package com.prilemex.wm.cm.formplugin.dynamic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;

/**
 * 追补政策采购编辑页面
 */
public class BackfillPurchasingEdit extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        // The control is looked up before super.registerListener runs, and this plugin becomes its
        // click listener. Clicks on the field then arrive in click() with key yem_procure and open
        // the lookup.
        TextEdit yemProcure = this.getControl("yem_procure");

        super.registerListener(e);

        this.addClickListeners("btnok", "btncancel");
        yemProcure.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Dispatch is by control key: the field opens the list, btnok returns the value subject to
        // judgMent, and btncancel returns null. Any other key does nothing here.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.equals("yem_procure")) {
            orderFilter();
        } else if (key.equals("btnok")) {
            // 判断是否有根据此政策的采购单号(采购订单)向下做采购追补单,有则不修改
            FormShowParameter showParameter = getView().getFormShowParameter();
            Map<String, Object> gainDataMap = new HashMap<>();
            // The new empty HashMap is replaced at once by the show parameter's own custom-params
            // map.
            gainDataMap = showParameter.getCustomParams();
            // The parent page passes judgMent. When it is true or missing (no purchase order found), the
            // edit is allowed and the value goes back. When it is false, the page stays open with an error.
            Boolean judgMent = (Boolean) gainDataMap.get("judgMent");
            if (judgMent == null || judgMent) {
                //返回页面数据
                HashMap<String, String> dataBaseMap = new HashMap<>();
                // The returned map has the single key yem_procure. Its value is whatever the field
                // holds now, either the value seeded on creation or one picked in the lookup.
                String yem_procure = (String) this.getModel().getValue("yem_procure");
                dataBaseMap.put("yem_procure", yem_procure);
                this.getView().returnDataToParent(dataBaseMap);
                this.getView().close();
            } else {
                // 页面提示
                this.getView().showErrorNotification("此追补政策采购订单号向下已做采购追补单,请手工删除采购追补单后在进行修改");
            }
        } else if (key.equals("btncancel")) {
            // Cancel sends null instead of a map and then closes.
            this.getView().returnDataToParent(null);
            this.getView().close();
        }
    }

    /**
     * 打开采购订单列表页面
     */
    private void orderFilter() {
        ListShowParameter listpara = new ListShowParameter();
        listpara.setBillFormId("pm_purorderbill");   //采购订单列表Id
        listpara.setParentPageId(this.getView().getPageId());
        listpara.setMultiSelect(false);
        listpara.setStatus(OperationStatus.VIEW);       // 参数表示status

        listpara.getOpenStyle().setShowType(ShowType.Modal);

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listpara.setListFilterParameter(listFilterParameter);

        // The cache id is set to the list page's own page id.
        listpara.getOpenStyle().setCacheId(listpara.getPageId());// 标识，做请求区分
        listpara.setLookUp(true);                       // 查找模式
        StyleCss inlineStyleCss = new StyleCss();       // style
        listpara.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        // The action id pm_purorderbill is the value closedCallBack compares against to recognise
        // that this lookup has closed.
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "pm_purorderbill");
        listpara.setCloseCallBack(closeCallBack);       // 关闭回调事件

        this.getView().showForm(listpara);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();

        if ("pm_purorderbill".equals(actionId)) {
            ListSelectedRowCollection listData = (ListSelectedRowCollection) e.getReturnData();
            // A null or empty selection leaves the field as it was. Multi-select is off, so only
            // the first row is read.
            if (listData != null && listData.size() > 0) {
                String billNo = listData.get(0).getBillNo();
                this.getView().getModel().setValue("yem_procure", billNo);
            }
        }
    }

    /**
     * 将父页面传入的采购订单号回显到当前页面
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> gainDataMap = new HashMap<>();
        gainDataMap = showParameter.getCustomParams();
        // If the opener passed no yem_procure, the field is set to null.
        String yemProcure = (String) gainDataMap.get("yem_procure");
        this.getModel().setValue("yem_procure", yemProcure);
    }


}
