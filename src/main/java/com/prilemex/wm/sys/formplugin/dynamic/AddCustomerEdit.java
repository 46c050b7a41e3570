/*
 * Bill plugin for a customer card opened as a child of a parent form whose "org" value drives
 * filtering and defaults. Clicking the name, bank, account or linkman text fields opens either a
 * base data picker or a bank or linkman list built by BothCardHelper. The lists return through
 * closedCallBack and write the chosen account, bank or contacts back into the card. Typing a
 * customer name looks the customer up and sets yem_customer. A picked customer is reloaded in full
 * to fill the tax number, address, first matching bank row and contact fields, and its name is
 * written back into yem_customername.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.prilemex.wm.cm.utils.BdCtrlUtil;
import com.prilemex.wm.sys.utils.BothCardHelper;
import com.prilemex.wm.sys.utils.NewVersionHelper;
import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;

public class AddCustomerEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("yem_customername", "yem_customerbank", "yem_customeracct", "yem_customerlinkman");
        initF7();
    }

    /**
     * 客户参照按父页面组织过滤
     */
    private void initF7() {
        IFormView parentView = getView().getParentView();
        // The parent view must exist when listeners are registered, because its model is read
        // here.
        IDataModel parentModel = parentView.getModel();
        // The org is read once, at registration, and the picker lambda keeps using that value. A
        // later change of the parent org does not change the filter.
        DynamicObject org = (DynamicObject) parentModel.getValue("org");
        BasedataEdit baseDataCtr = (BasedataEdit) this.getControl("yem_customer");
        baseDataCtr.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if(org != null) {
                // The filter is appended to the existing QFilters rather than replacing them. It
                // is built from the picker's bill form id and the org id. With no parent org, no
                // filter is added.
                QFilter baseDataFilter = BaseDataHelper.getBasedataFilter(showParameter.getBillFormId(), org.getLong("id"));
                showParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Keys are lowercased to match the registered keys. The account and linkman fields open
        // helper-built lists instead of a base data picker.
        String key = c.getKey().toLowerCase();
        BasedataEdit control = null;
        switch (key) {
            case "yem_customername":
                control = (BasedataEdit) this.getControl("yem_customer");
                control.click();
                break;
            case "yem_customerbank":
                control = (BasedataEdit) this.getControl("yem_customerbankf7");
                control.click();
                break;
            case "yem_customeracct":
                customerAcctShowF7();
                break;
            case "yem_customerlinkman":
                customerLinkShowF7();
                break;
            default:
        }
    }

    private void customerLinkShowF7() {
        DynamicObject basedata = (DynamicObject) this.getModel().getValue("yem_customer");
        if (ObjectUtils.isEmpty(basedata)) {
            this.getView().showTipNotification("请先选择客户！");
        } else {
            String asstactType = basedata.getDataEntityType().getName();
            // The collection is looked up by the customer's primary key and entity type name. An
            // empty or missing collection shows a tip and stops before any form is opened.
            DynamicObjectCollection coll = BothCardHelper.getLinkmanCollInfo(basedata.getPkValue(), asstactType);
            if (coll == null || coll.isEmpty()){
                this.getView().showTipNotification("请维护对应客户的人员信息");
                return;
            }
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParas = showParameter.getCustomParams();
            // The department id custom parameter may arrive as an Integer or a Long and is
            // normalised to a Long. If it is absent, instanceof fails, the cast of null yields
            // null, and the overload without a department is used.
            Object object = customParas.get("yem_departmentId");
            Long yem_departmentId = null;
            if(object instanceof Integer){
                yem_departmentId = ((Integer)object).longValue();
            } else {
                yem_departmentId = (Long)object;
            }
            DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
            // Without a parent org, 0 is passed as the org id.
            long orgId = org == null ? 0L : org.getLong("id");
            FormShowParameter fsp = null;
            if(yem_departmentId != null){
                fsp = BothCardHelper.getCustomerLinkmanInfoShowParameter(basedata.getPkValue(), orgId, yem_departmentId.longValue());
            }else{
                fsp = BothCardHelper.getCustomerLinkmanInfoShowParameter(basedata.getPkValue(), orgId);
            }
            // The action id "customerAcctCallLinkman" must match the case in closedCallBack that
            // hands the result to customerAcctCallLinkman.
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "customerAcctCallLinkman");
            fsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(fsp);
        }
    }

    private void customerAcctShowF7() {
        DynamicObject basedata = (DynamicObject) this.getModel().getValue("yem_customer");
        DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
        if (ObjectUtils.isEmpty(basedata)) {
            this.getView().showTipNotification("请先选择客户！");
        } else {
            String asstactType = basedata.getDataEntityType().getName();
            // Opening is refused with a tip when the customer has no bank rows. The action id
            // "customerAcctCallBack" ties the returned row to customerAcctCallBack.
            DynamicObjectCollection coll = BothCardHelper.getBankCollInfo(basedata.getPkValue(), asstactType);
            if (coll == null || coll.isEmpty()){
                this.getView().showTipNotification("请维护对应客户的银行信息");
                return;
            }
            FormShowParameter fsp = BothCardHelper.getCustomerBankInfoShowParameter(basedata.getPkValue(), org == null ? 0L : org.getLong("id"));
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "customerAcctCallBack");
            fsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        // The action id picks the handler. Any other id is ignored.
        switch (id) {
            case "customerAcctCallBack":
                customerAcctCallBack(returnData);
                break;
            case "customerAcctCallLinkman":
                customerAcctCallLinkman(returnData);
                break;
            default:
        }
    }

    private void customerAcctCallLinkman(Object returnData) {
        // The linkman list returns a list of selected rows. A null result, as when the list is
        // closed without choosing, leaves the fields unchanged.
        List<DynamicObject> rowInfos = (List<DynamicObject>) returnData;
        if (rowInfos != null) {
            List<String> yem_phone = rowInfos.stream().map(x -> x.getString("yem_phone")).collect(Collectors.toList());
            List<String> yem_contactperson = rowInfos.stream().map(x -> x.getString("yem_contactperson")).collect(Collectors.toList());
            List<String> yem_email = rowInfos.stream().map(x -> x.getString("yem_email")).collect(Collectors.toList());
            List<String> yem_qq = rowInfos.stream().map(x -> x.getString("yem_qq")).collect(Collectors.toList());
            List<String> yem_wechat = rowInfos.stream().map(x -> x.getString("yem_wechat")).collect(Collectors.toList());
            List<String> yem_fax = rowInfos.stream().map(x -> x.getString("yem_fax")).collect(Collectors.toList());
            // Each field joins the chosen rows in order with ";". For example, phones "111" and
            // "222" become "111;222".
            this.getModel().setValue("yem_customertel", String.join(";",yem_phone));
            this.getModel().setValue("yem_customerlinkman", String.join(";",yem_contactperson));
            this.getModel().setValue("yem_customeremail", String.join(";",yem_email));
            this.getModel().setValue("yem_customerqq", String.join(";",yem_qq));
            this.getModel().setValue("yem_customervx", String.join(";",yem_wechat));
            this.getModel().setValue("yem_customerfax", String.join(";",yem_fax));
        }

    }

    private void customerAcctCallBack(Object returnData) {
        DynamicObject rowInfo = (DynamicObject) returnData;
        if (rowInfo != null) {
            this.getModel().setValue("yem_customeracct", rowInfo.getString("bankaccount"));
            this.getModel().setValue("yem_customerbank", rowInfo.getString("bank.name"));
            // The bank reference is set after the bank text. A change of yem_customerbankf7 also
            // rewrites yem_customerbank through customerbankf7Changed, with the bank's locale
            // name.
            this.getModel().setValue("yem_customerbankf7", rowInfo.get("bank"));
        }

        // This part runs even when no row was returned. It decides from the parent form's entity
        // id whether the bank text should be replaced.
        IFormView parentView = getView().getParentView();
        String entityId = parentView.getEntityId();
        //是否启用新版本数据项替换的帮助类
        NewVersionHelper newVersionHelper = new NewVersionHelper(entityId);

        if (newVersionHelper.isChanged()) {
            //如果启用了，则返回新版本需要使用的key
            entityId = newVersionHelper.getRequireKey();
        }

        ArrayList<String> strings = new ArrayList<>();

        strings.add("sm_salorder");
        strings.add("pm_purorderbill");

        // Only when the effective entity id is sm_salorder or pm_purorderbill is the bank text
        // overwritten with the row's yem_back value.
        if (strings.contains(entityId)) {
            if (rowInfo != null) {

                this.getModel().setValue("yem_customerbank", rowInfo.getString("yem_back"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        switch (key) {
            case "yem_customername":
                // The name field holds text, so the new value is cast to String.
                customerChanged((String) newValue);
                break;
            case "yem_customer":
                customerF7Changed(newValue);
                break;
            case "yem_customerbankf7":
                customerbankf7Changed(newValue);
                break;
            default:
        }
    }

    private void customerChanged(String newValue) {
        IDataModel model = this.getModel();
        // An empty name clears yem_customer. Otherwise the first customer with status C, enabled,
        // and exactly this name becomes the reference, and the loop returns on its first match. If
        // no customer matches, the reference is cleared.
        if(YEM.isNotEmpty(newValue)){
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("status", "=", "C"));
            qFilters.add(new QFilter("enable", "=", "1"));
            qFilters.add(new QFilter("name", "=", newValue));
            DynamicObject[] cols = BusinessDataServiceHelper.load("bd_customer", "id", qFilters.toArray(new QFilter[0]));
            for(DynamicObject col:cols){
                model.setValue("yem_customer", col.getPkValue());
                return;
            }
        }
        model.setValue("yem_customer", null);

    }


    /**
     * 客户参照变更
     */
    private void customerF7Changed(Object newValue) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParas = showParameter.getCustomParams();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        DynamicObject newDyObj = (DynamicObject) newValue;
        if (newDyObj != null) {
            String name = newDyObj.getDataEntityType().getName();

            DynamicObject org = (DynamicObject) parentView.getModel().getValue("org");
            //判断是否进行了管控策略的控制
            boolean flag = org != null && BdCtrlUtil.isCtrlstrategyFree(org.getLong("id"), name);

            // The selected reference is reloaded by primary key so that the entry collections and
            // tax number read below are present.
            newDyObj = BusinessDataServiceHelper.loadSingle(newDyObj.getPkValue(), name);

            model.setValue("yem_customertin", newDyObj.getString("tx_register_no"));
            // The address is filled only when there is a parent org and BdCtrlUtil.getApplyBill
            // finds a bill. Otherwise yem_customeraddr keeps its value.
            DynamicObject cm_merchantapply = org == null ? null : BdCtrlUtil.getApplyBill(newDyObj, org.getLong("id"));
            if (cm_merchantapply != null) {
                model.setValue("yem_customeraddr", cm_merchantapply.getLocaleString("yem_businessaddress").getLocaleValue());
            }
            String acctBank = null;
            Object bank = null;
            String bankName = null;
            DynamicObjectCollection bankColls = newDyObj.getDynamicObjectCollection("entry_bank");
            for (int i = 0; i < bankColls.size(); i++) {
                DynamicObject bankInfo = (DynamicObject) bankColls.get(i);
                DynamicObject yem_bankorg = bankInfo.getDynamicObject("yem_bankorg");
                // Without the flag, the first bank row with no yem_bankorg is taken; with it, the
                // first row that has one. If no row qualifies, the bank fields are set to null.
                if (!flag) {
                    if (yem_bankorg == null) {
                        acctBank = bankInfo.getString("bankaccount");
                        bank = bankInfo.get("bank");
                        bankName = bankInfo.getString("bank.name");
                        break;
                    }
                } else {
                    if (yem_bankorg != null) {
                        acctBank = bankInfo.getString("bankaccount");
                        bank = bankInfo.get("bank");
                        bankName = bankInfo.getString("bank.name");
                        break;
                    }
                }
            }
            String linkman = null;
            String linkmanPhone = null;
            String linkmanEmail = null;
            String linkmanqq = null;
            String linkmanwechat = null;
            String linkmanfax = null;
            DynamicObject linkmandept = null;
            DynamicObjectCollection linkmanColls = newDyObj.getDynamicObjectCollection("entry_linkman");
            for (int i = 0; i < linkmanColls.size(); i++) {
                DynamicObject linkmanInfor = (DynamicObject) linkmanColls.get(i);
                // With the flag, the loop runs through every row, so the last linkman row wins.
                // Without it, the first row is taken and the loop breaks. With no rows, all
                // contact fields become null.
                if (flag) {
                        linkman = linkmanInfor.getString("contactperson");
                        linkmanPhone = linkmanInfor.getString("phone");
                        linkmanEmail = linkmanInfor.getString("email");
                        linkmanfax = linkmanInfor.getString("fax");
                } else {
                    linkman = linkmanInfor.getString("contactperson");
                    linkmanPhone = linkmanInfor.getString("phone");
                    linkmanEmail = linkmanInfor.getString("email");
                    linkmanfax = linkmanInfor.getString("fax");
                    break;
                }
            }
            model.setValue("yem_customertel", linkmanPhone);
            model.setValue("yem_customerlinkman", linkman);
            model.setValue("yem_customeremail", linkmanEmail);
            model.setValue("yem_customerqq", linkmanqq);
            model.setValue("yem_customervx", linkmanwechat);
            model.setValue("yem_customerfax", linkmanfax);
            model.setValue("yem_customeracct", acctBank);
            model.setValue("yem_customerbank", bankName);
            model.setValue("yem_customerbankf7", bank);
            // The name is set on the data entity instead of through model.setValue, followed by
            // updateView so the control shows it. The name change therefore does not go through
            // setValue, which would otherwise lead to customerChanged.
            DynamicObject dataEntity = model.getDataEntity(true);
            String entityId = view.getEntityId();
            // Entity ids ending in "nm" take the zh_CN name; any other id takes the English name.
            if (entityId.endsWith("nm")) {
                dataEntity.set("yem_customername", newDyObj.getLocaleString("name").getLocaleValue_zh_CN());
            } else {
                dataEntity.set("yem_customername", newDyObj.getLocaleString("name").getLocaleValue_en());
            }
            view.updateView("yem_customername");
        }

    }

    private void customerbankf7Changed(Object newValue) {
        DynamicObject bank = (DynamicObject) newValue;
        if (bank != null) {
            // The bank's name in the current locale is copied into the bank text. A cleared bank
            // leaves the text as it is.
            this.getModel().setValue("yem_customerbank", bank.getLocaleString("name").getLocaleValue());
        }
    }
}
