/*
 * Serves as the supplier subform of a parent bill, keeping the supplier basedata field, its name
 * text, bank, account and contact fields in step. Clicking a text field either clicks a linked
 * basedata field or opens a helper form for picking a bank or contact row. closedCallBack then
 * writes the chosen row back, and propertyChanged fills the dependent fields when the supplier or
 * bank changes. The parent form's org is read repeatedly: it filters the supplier list, is passed
 * as an org id to the helper forms, and decides which bank rows qualify.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.prilemex.wm.cm.utils.BdCtrlUtil;
import com.prilemex.wm.sys.utils.BothCardHelper;
import com.prilemex.wm.sys.utils.NewVersionHelper;
import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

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
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;

/**
 * The class is both the bill plugin and the before-F7 listener for yem_supplier, so beforeF7Select
 * below runs in addition to the org filter attached in initF7.
 */
public class AddSupplierEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key registered here needs a matching case in click(); unregistered keys never reach
        // it.
        this.addClickListeners("yem_suppliername", "yem_supplierbank", "yem_supplieracct","yem_supplierlinkman");
        // 给供应商F7动态表单添加过滤
        this.initF7();
        // With no yem_supplier control, initF7 has already returned early, and no listener of any
        // kind is attached to the supplier field.
        if(null == (BasedataEdit)this.getControl("yem_supplier")){
            return;
        }
        ((BasedataEdit)this.getControl("yem_supplier")).addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * The lambda captures the org value that is on the parent model when listeners are registered,
     * so the filter keeps using that org even if the parent's org later changes.
     */
    private void initF7(){
        // 获取父类视图对象
        IFormView parentView = this.getView().getParentView();
        // 获取父类数据模型对象
        IDataModel parentModel = parentView.getModel();
        Object customParameter = parentModel.getValue("org");

        DynamicObject org = (DynamicObject) customParameter;

        BasedataEdit baseDataCtr = (BasedataEdit) this.getControl("yem_supplier");
        if(null == baseDataCtr){
            return;
        }
        // The lambda appends to the list's QFilters rather than replacing them, so existing list
        // filters still apply. When the parent has no org, nothing is added and the full list
        // shows.
        baseDataCtr.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //获取客户端F7选择的对象
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if(org!=null){
                //构建基础资料条件（通过分配数据切割）
                QFilter baseDataFilter = BaseDataHelper.getBasedataFilter(showParameter.getBillFormId(), org.getLong("id"));
                //添加过滤参数
                showParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lowercased because every case label below is lowercase.
        String key = c.getKey().toLowerCase();
        BasedataEdit control = null;
        switch (key){
            // 供应商：点击名称文本框，展现供应商F7
            case "yem_suppliername":
                // Clicking the name text box clicks the yem_supplier basedata field. A selection
                // made there arrives through propertyChanged as a yem_supplier change.
                control = (BasedataEdit) this.getControl("yem_supplier");
                control.click();
                break;
            case "yem_supplierbank":
                // 点击后弹出银行F7
                control = (BasedataEdit) this.getControl("yem_supplierbankf7");
                control.click();
                break;
                // 点击供应商账号联动弹出供应商账号选择界面
            case "yem_supplieracct":
                this.supplierAcctShowF7();
                break;
            case "yem_supplierlinkman":
                this.supplierLinkShowF7();
                break;
            default:
                break;
        }
    }

    /**
     * 供应商选择：弹出联系人选择界面
     */
    private void supplierLinkShowF7(){
        // The helper form opens only when a supplier is chosen and has at least one contact row.
        // Otherwise only a tip is shown, so an empty picker never appears.
        DynamicObject basedata = (DynamicObject) this.getModel().getValue("yem_supplier");
        if(ObjectUtils.isEmpty(basedata)){
            this.getView().showTipNotification("请先选择供应商！");
        }else {

            // The basedata's entity type name is passed along with its key so the helper reads the
            // contact rows of that type.
            String asstactType = basedata.getDataEntityType().getName();
            //获取供应商联系人信息
            DynamicObjectCollection coll = BothCardHelper.getLinkmanCollInfo(basedata.getPkValue(), asstactType);
            if(null == coll || coll.isEmpty()){
                this.getView().showTipNotification("请维护对应供应商的人员信息");
                return;
            }

            // 如果关键值对中有部门参数，增加获取供应商联系人字段

            FormShowParameter showParameter = getView().getFormShowParameter();
            Map<String,Object> customParas = showParameter.getCustomParams();
            // The cast requires the opener to have stored yem_departmentId as a Long; any other
            // numeric type throws ClassCastException.
            Long tpv_departmentId = (Long) customParas.get("yem_departmentId");

            // Without an org on the parent, both branches pass org id 0.
            DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
            long orgId = org == null ? 0L : org.getLong("id");
            //获取供应商联系人信息
            if(tpv_departmentId != null){
                FormShowParameter fsp = BothCardHelper.getSupplierLinkmanInfoShowParameter1(basedata.getPkValue(),(Long) customParas.get("yem_departmentId"),orgId);
                CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(),"supplierAcctCallLinkman");
                fsp.setCloseCallBack(closeCallBack);
                getView().showForm(fsp);
            }else {
                FormShowParameter fsp = BothCardHelper.getSupplierLinkmanInfoShowParameter(basedata.getPkValue(), orgId);
                CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "supplierAcctCallLinkman");
                fsp.setCloseCallBack(closeCallBack);
                getView().showForm(fsp);
            }
        }
    }

    /**
     * 弹出供应商银行账号选择界面
     */
    private void supplierAcctShowF7(){
        // Follows the same steps as the contact picker: a supplier must be chosen and must have
        // bank rows before the bank helper form opens.
        DynamicObject basedata = (DynamicObject) this.getModel().getValue("yem_supplier");
        DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
        if(ObjectUtils.isEmpty(basedata)){
            this.getView().showTipNotification("请先选择供应商！");
        }else {

            String asstactType = basedata.getDataEntityType().getName();
            //获取供应商银行信息
            DynamicObjectCollection coll = BothCardHelper.getBankCollInfo(basedata.getPkValue(), asstactType);
            if(null == coll || coll.isEmpty()){
                this.getView().showTipNotification("请维护对应供应商的银行信息");
                return;
            }
            //获取供应商银行信息
            FormShowParameter fsp = BothCardHelper.getSupplierBankInfoShowParameter(basedata.getPkValue(),org == null ? 0L : org.getLong("id"));

            //增加返回事件
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(),"supplierAcctCallBack");
            // This action id must equal the case label in closedCallBack, or the chosen bank row
            // is dropped.
            fsp.setCloseCallBack(closeCallBack);
            //渲染表单
            getView().showForm(fsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // 回调标识
        String id = e.getActionId();
        // 会返回数据
        Object returnData = e.getReturnData();
        // Dispatches on the action id set when each helper form was opened. Any other id falls to
        // default and is ignored.
        switch (id){
            case "supplierAcctCallBack":
                this.supplierAcctCallBack(returnData);
                break;
                // 联系人回调
            case "supplierAcctCallLinkman":
                this.supplierAcctCallLinkman(returnData);
            default:
                break;
        }
    }

    /**
     * 回调结果：联系人
     * @param returnData
     */
    private void supplierAcctCallLinkman(Object returnData){
        // 返回值
        DynamicObject rowInfo = (DynamicObject) returnData;
        // 为空，不做任何处理
        if(rowInfo != null) {
            // A null return leaves all four contact fields unchanged. Otherwise each field is
            // overwritten with whatever the row holds, including null.
            getModel().setValue("yem_suppliertel",rowInfo.getString("yem_phone"));														//联系人电话
            getModel().setValue("yem_supplierlinkman",rowInfo.getString("yem_contactperson"));														//联系人
            getModel().setValue("yem_supplieremail", rowInfo.getString("yem_email"));														//联系人邮件
            getModel().setValue("yem_supplierfax",rowInfo.getString("yem_fax"));																//联系人传真
        }
    }

    /**
     * 回调结果
     * @param returnData
     */
    private void supplierAcctCallBack(Object returnData){
        // 返回值
        DynamicObject rowInfo = (DynamicObject) returnData;
        // 为空，不做任何处理
        if(rowInfo != null) {
            // bank.name reads the name through the row's bank reference, while yem_supplierbankf7
            // receives the bank value itself. Setting that field can run supplierBankf7Changed, so
            // the yem_back override below has to come after it.
            getModel().setValue("yem_supplieracct", rowInfo.getString("bankaccount"));										//供应商账号
            getModel().setValue("yem_supplierbank", rowInfo.getString("bank.name"));											//供应商银行
            getModel().setValue("yem_supplierbankf7", rowInfo.get("bank"));													//供应商银行基础资料
        }
        // 获取父类视图对象
        IFormView parentView = this.getView().getParentView();

        // 获取父类的实体entity
        String entityId = parentView.getEntityId();

        // When the helper reports a change, its required key replaces the parent entity id, so the
        // order check below compares that key.
        NewVersionHelper newVersionHelper = new NewVersionHelper(entityId);
        if(newVersionHelper.isChanged()) {
            entityId = newVersionHelper.getRequireKey();
        }

        // 销售订单、采购订单的供应商银行取 yem_back 字段
        if(Arrays.asList("sm_salorder","pm_purorderbill").contains(entityId)&& rowInfo != null) {
            getModel().setValue("yem_supplierbank", rowInfo.getString("yem_back"));											//供应商银行
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 属性名称
        String key = e.getProperty().getName();

        // 变更信息
        ChangeData[] changeData = e.getChangeSet();

        // 最新值
        Object newValue = changeData[0].getNewValue();

        // Only the first change row is read. A typed name resolves to yem_supplier, and a chosen
        // supplier writes its name back into the name field.
        switch (key){
            case "yem_suppliername":
                this.supplierChanged((String)newValue);
                break;
                // 监听供应商变更
            case "yem_supplier":
                this.supplierF7Changed(newValue);
                break;
            case "yem_supplierbankf7":
                this.supplierBankf7Changed(newValue);
                break;
            default:
                break;
        }
    }

    /**
     * 根据供应商名称修改供应商F7的值
     * @param newValue
     */
    private void supplierChanged(String newValue){
        IDataModel model = this.getModel();
        // Finds a bd_supplier with status C, enable 1 and a name exactly equal to the typed text.
        // Empty text, or no match, clears yem_supplier.
        if(YEM.isNotEmpty(newValue)){
            // 保证供应商状态正常 过滤条件
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("status", "=", "C"));
            qFilters.add(new QFilter("enable", "=", "1"));
            qFilters.add(new QFilter("name", "=", newValue));
            DynamicObject[] cols = BusinessDataServiceHelper.load("bd_supplier", "id", qFilters.toArray(new QFilter[0]));
            // The loop returns on its first element, so when names are duplicated, whichever
            // record the load returns first is chosen.
            for(DynamicObject col : cols){
                model.setValue("yem_supplier", col.getPkValue());
                return;
            }
        }
        // Clearing yem_supplier reaches supplierF7Changed with null, which does nothing, so the
        // bank and contact fields keep their last values.
        model.setValue("yem_supplier", null);
    }

    private void supplierF7Changed(Object newValue){
        FormShowParameter showParameter = getView().getFormShowParameter();
        showParameter.getCustomParams();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();

        DynamicObject newDyObj = (DynamicObject) newValue;

        if(newDyObj != null){
            // 基础资料类型
            String name = newDyObj.getDataEntityType().getName();

            // 判断是否是支持组织间
            DynamicObject org = (DynamicObject) parentView.getModel().getValue("org");

            // flag is true only when a parent org exists and BdCtrlUtil reports the control
            // strategy as free for that org and this basedata type. It decides which bank rows
            // qualify below.
            boolean flag = org != null && BdCtrlUtil.isCtrlstrategyFree(org.getLong("id"),name);

            // 重新加载完整的基础资料
            newDyObj = BusinessDataServiceHelper.loadSingle(newDyObj.getPkValue(),name);

            model.setValue("yem_suppliertin",newDyObj.getString("tx_register_no"));                          // 税务登记号

            // 查询商家注册地址 取商家申请单上的详细地址
            DynamicObject cm_merchantapply = org == null ? null : BdCtrlUtil.getApplyBill(newDyObj,org.getLong("id"));

            if(null != cm_merchantapply){
                model.setValue("yem_supplieraddr",cm_merchantapply.getLocaleString("yem_businessaddress").getLocaleValue());     // 商家注册地址
            }


            String acctBank = null;
            Object bank = null;
            String bankName = null;
            DynamicObjectCollection bankColls = newDyObj.getDynamicObjectCollection("entry_bank");
            // Takes the first bank row that fits flag. When flag is false, that is the first row
            // without yem_bankorg; when true, the first row that has one. For example, rows [with
            // org, without org] and flag false pick the second row. If no row fits, all three
            // values stay null and the bank fields are cleared.
            for(int i = 0; i<bankColls.size(); i++){
                DynamicObject bankInfor = (DynamicObject) bankColls.get(i);
                // 是否支持组织间
                DynamicObject tpv_bankorg = bankInfor.getDynamicObject("yem_bankorg");

                if (!flag){
                    if(tpv_bankorg == null){
                        acctBank = bankInfor.getString("bankaccount");                  // 银行帐号
                        bank = bankInfor.get("bank");
                        bankName = bankInfor.getString("bank.name");
                        break;
                    }
                }else {
                    if(tpv_bankorg != null){
                        acctBank = bankInfor.getString("bankaccount");                  // 银行帐号
                        bank = bankInfor.get("bank");
                        bankName = bankInfor.getString("bank.name");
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
            // 只取第一个联系人
            for(int i = 0; i < linkmanColls.size(); i++) {
                DynamicObject linkmanInfor = (DynamicObject) linkmanColls.get(i);

                if (!flag) {
                    linkman = linkmanInfor.getString("contactperson");
                    linkmanPhone = linkmanInfor.getString("phone");
                    linkmanEmail = linkmanInfor.getString("email");
                    linkmanfax = linkmanInfor.getString("fax");
                } else {
                    linkman = linkmanInfor.getString("contactperson");
                    linkmanPhone = linkmanInfor.getString("phone");
                    linkmanEmail = linkmanInfor.getString("email");
                    linkmanfax = linkmanInfor.getString("fax");
                }
                break;
            }

            // 供应商联系人
            model.setValue("yem_suppliertel",linkmanPhone);     // 供应商联系电话
            model.setValue("yem_supplierlinkman",linkman);          // 供应商联系人
            model.setValue("yem_supplieremail",linkmanEmail);          // 供应商电邮

            // linkmanqq and linkmanwechat are never assigned, so these two fields are always set
            // to null here.
            model.setValue("yem_supplierqq",linkmanqq);          // 供应商qq
            model.setValue("yem_suppliervx",linkmanwechat);          // 供应商微信
            model.setValue("yem_supplierfax",linkmanfax);          // 供应商传真

            // 供应商银行信息
            model.setValue("yem_supplieracct",acctBank);    // 供应商账号
            model.setValue("yem_supplierbank",bankName);    // 供应商银行
            model.setValue("yem_supplierbankf7",bank);      // 供应商银行

            DynamicObject dataEntity = model.getDataEntity(true);

            String entityId = view.getEntityId();

            // Entity ids ending in nm get the supplier's Chinese name; every other id gets the
            // English name.
            if(entityId.endsWith("nm")) {
                dataEntity.set("yem_suppliername", newDyObj.getLocaleString("name").getLocaleValue_zh_CN());
            }else{
            // 供应商名称
                dataEntity.set("yem_suppliername",newDyObj.getLocaleString("name").getLocaleValue_en());
            }
            // The name is written straight to the data entity instead of through model.setValue,
            // so the view is refreshed explicitly. This also keeps the name-lookup branch of
            // propertyChanged from running again for the same supplier.
            view.updateView("yem_suppliername");
        }

    }

    private void supplierBankf7Changed(Object newValue){
        DynamicObject bank = (DynamicObject) newValue;
        // A cleared bank leaves the yem_supplierbank text as it was; a chosen bank replaces it
        // with the bank's localized name.
        if(bank != null){
            getModel().setValue("yem_supplierbank", bank.getLocaleString("name").getLocaleValue());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // The extra supplier filter applies only when this form's parent form id is
        // yem_is_impcontract or pm_purorderbill.
        if (Arrays.asList("yem_is_impcontract","pm_purorderbill").contains(parentFormId)) {
            suppliterF7Filter(e);
        }
    }

    /**
     * Allows suppliers whose name appears on a merchant application typed B, plus suppliers whose
     * name appears on no application typed B, C or D. For example, a name found only on a C
     * application is excluded, and a name on no application is allowed.
     */
    private void suppliterF7Filter(BeforeF7SelectEvent e) {
        // 得到正确的供应商
        List<String> issuppliername = new ArrayList<>();
        //构建条件
        QFilter filter = new QFilter("yem_moreclienttype","like","%B%");
        //构建数据集
        DynamicObject[] cm_merchantapply = BusinessDataServiceHelper.load("yem_cm_merchantapply","id,yem_merchantstname",new QFilter[]{filter});
        for(DynamicObject merchantapply : cm_merchantapply){
            issuppliername.add(merchantapply.getString("yem_merchantstname"));
        }

        List<String> allsuppliername = new ArrayList<>();
        //构建条件
        QFilter qFilter  = new QFilter("yem_moreclienttype","like","%B%").or(new QFilter("yem_moreclienttype","like","%C%")).or(new QFilter("yem_moreclienttype","like","%D%"));
        //构建数据集
        DynamicObject[] allsupplier = BusinessDataServiceHelper.load("yem_cm_merchantapply","id,yem_merchantstname",new QFilter[]{qFilter});
        for(DynamicObject merchantapply : allsupplier){
            allsuppliername.add(merchantapply.getString("yem_merchantstname"));
        }


        List<Long> supplierid = new ArrayList<>();

        // Loads every supplier with no filter and matches by exact name against the two lists
        // built from merchant applications.
        DynamicObject[] bills = BusinessDataServiceHelper.load("bd_supplier","id,name",null);
        for(DynamicObject bill : bills){
            if(issuppliername.contains(bill.getString("name"))){
                supplierid.add(bill.getLong("id"));
            }else if(!allsuppliername.contains(bill.getString("name"))){
                supplierid.add(bill.getLong("id"));
            }
        }

        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // setFilter places the collected ids on the picker list as an id-in condition.
        showParameter.getListFilterParameter().setFilter(new QFilter("id","in",supplierid));
    }
}
