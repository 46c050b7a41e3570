/*
 * Static helpers for bill form plug-ins that show and fill three party panels: the own company,
 * the supplier and the customer. showChangePage opens a modal editing page, but only while the
 * bill is in saved status. fillCoInfo and setPhone write the yem_company* model fields, and
 * setCoLabel, setSupplierLabel and setCustomerLabel copy the model fields into Label controls and
 * switch between an "add" panel and an "info" panel. The FormShowParameter builders prepare modal
 * linkman or bank pages, keyed by the base-data entity, the pk and the org id. setCompanyLinkmanf7
 * keeps the operator inside the multi-select company-linkman field and then calls setPhone, so the
 * joined contact text matches the updated selection.
 */
package com.prilemex.wm.sys.utils;

import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ap.enums.BillStatusEnum;

/**
 * Every member is static, so the only shared state is the logger and the panel-key constants
 * below.
 */
public class BothCardHelper {

    /**
     * Used by the catch blocks that log and then swallow NullPointerException, so a panel-filling
     * failure never reaches the calling plug-in.
     */
    private static Log log = LogFactory.getLog(BothCardHelper.class);

    /**
     * The panel keys come in pairs: the ADD_* panel shows while the party field is empty and the
     * INFO_* panel shows once it is filled; each set*Label method switches exactly one pair.
     */
    private static final String ADD_CO = "yem_flex_addco";
    private static final String INFO_CO = "yem_flex_coinfo";

    private static final String ADD_GYS = "yem_flex_addgys";
    private static final String INFO_GYS = "yem_flex_gysinfo1";

    private static final String ADD_KH = "yem_flex_addbuyer";
    private static final String INFO_KH = "yem_flex_buyerinfo1";

    /**
     * Does nothing unless billstatus equals the SAVE status value. It opens formId as a modal page
     * in ADDNEW status and registers a close callback on the calling plug-in whose action id is
     * formId itself, so the plug-in's close handler can tell which page returned by comparing
     * against the same id.
     */
    public static void showChangePage(AbstractBillPlugIn form, String formId) {
        IFormView view = form.getView();
        IDataModel model = view.getModel();
        if(model.getValue("billstatus").equals(BillStatusEnum.SAVE.getValue())){
            // Custom params for the opened page: the operator object, which may be null, and the
            // department id when one is set.
            Map<String, Object> map = new HashMap<>();
            // 业务员
            map.put("operator", form.getView().getModel().getValue("yem_operator"));
            // 业务组织
            DynamicObject yem_department = (DynamicObject) form.getView().getModel().getValue("yem_department");
            // The yem_departmentId key is left out entirely when no department is chosen, so the
            // opened page must treat a missing key as "no department".
            if(yem_department != null){
                long yem_departmentId = yem_department.getLong("id");
                map.put("yem_departmentId", yem_departmentId);
            }

            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId(formId);
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCustomParams(map);
            parameter.setCloseCallBack(new CloseCallBack(form, formId));

            view.showForm(parameter);
        }
    }

    /**
     * 设置本方公司信息
     * @param model
     * @param org
     */
    public static void fillCoInfo(IDataModel model, DynamicObject org) {
        // Fills the own-company model fields from an org record. The company reference is set
        // first, so if a later field throws NullPointerException the reference stays set while the
        // remaining fields keep their old values. The caught exception is only logged.
        try {
            model.setValue("yem_company", org.getPkValue());
            // The display name prefers ffirmname and falls back to the org's name when ffirmname
            // is empty; for example, an empty ffirmname with name "Acme" writes "Acme".
            if(StringUtils.isEmpty(org.getLocaleString("ffirmname").getLocaleValue())){
                model.setValue("yem_companyname", org.getLocaleString("name").getLocaleValue());
            }else{
                model.setValue("yem_companyname", org.getLocaleString("ffirmname").getLocaleValue());
            }
            // The tax number and bank account are copied as raw values, while the other fields
            // take the locale string's value.
            model.setValue("yem_companytin", org.get("ftaxregnum"));
            model.setValue("yem_companybank", org.getLocaleString("depositbank").getLocaleValue());
            model.setValue("yem_companyacct", org.get("bankaccount"));
            model.setValue("yem_companylinkman", org.getLocaleString("frepresentative").getLocaleValue());
            model.setValue("yem_companyaddr", org.getLocaleString("contactaddress").getLocaleValue());
        }catch (NullPointerException e){
            e.printStackTrace();
            log.error(e);
        }
    }

    /**
     * 本方公司信息 LABEL 赋值
     * @param form
     */
    public static void setCoLabel(AbstractBillPlugIn form) {
        // Pushes the yem_company* model fields, filled by fillCoInfo and setPhone, into the
        // company labels, then shows the info panel. With no company set, it only shows the add
        // panel and leaves the labels untouched.
        try {
            IDataModel model = form.getView().getModel();
            if(YEM.isEmpty(model.getValue("yem_company"))){
                form.getView().setVisible(Boolean.TRUE, ADD_CO);
                form.getView().setVisible(Boolean.FALSE, INFO_CO);
            }else{
                DynamicObject company = (DynamicObject) model.getValue("yem_company");
                // 多语言
                if(YEM.isNotEmpty(company)){
                    // The name label reads the referenced company's own name, not the
                    // yem_companyname model field that fillCoInfo may have filled from ffirmname.
                    Label yem_conamelabel = (Label) form.getControl("yem_conamelabel");
                    yem_conamelabel.setText(company.getString("name"));
                }
                Label cotin = (Label) form.getControl("yem_cotin");
                cotin.setText((String) model.getValue("yem_companytin"));
                Label cobank = (Label) form.getControl("yem_cobank");
                cobank.setText((String) model.getValue("yem_companybank"));
                Label coacct = (Label) form.getControl("yem_coacct");
                coacct.setText((String) model.getValue("yem_companyacct"));
                Label colinkman = (Label) form.getControl("yem_colinkman");
                colinkman.setText((String) model.getValue("yem_companylinkman"));
                Label cotel = (Label) form.getControl("yem_cotel");
                cotel.setText((String) model.getValue("yem_companytel"));
                Label coaddr = (Label) form.getControl("yem_coaddr");
                coaddr.setText((String) model.getValue("yem_companyaddr"));
                Label coemail = (Label) form.getControl("yem_coemail");
                coemail.setText((String) model.getValue("yem_companyemail"));
                Label covx = (Label) form.getControl("yem_covx");
                covx.setText((String) model.getValue("yem_companyvx"));
                Label coqq = (Label) form.getControl("yem_coqq");
                coqq.setText((String) model.getValue("yem_companyqq"));
                Label cofax = (Label) form.getControl("yem_cofax");
                cofax.setText((String) model.getValue("yem_companyfax"));
                // The panels are switched only after every label is set, so a NullPointerException
                // part-way through leaves the previous panel visibility in place.
                form.getView().setVisible(Boolean.FALSE, ADD_CO);
                form.getView().setVisible(Boolean.TRUE, INFO_CO);
            }
        }catch (NullPointerException e){
            e.printStackTrace();
            log.error(e);
        }
    }

    /**
     * 供应商信息 LABEL 赋值
     * @param form
     */
    public static void setSupplierLabel(AbstractBillPlugIn form) {
        // Same flow as setCoLabel for the supplier, except that the name label's language depends
        // on the entity id.
        try {
            IDataModel model = form.getView().getModel();
            if(YEM.isEmpty(model.getValue("yem_supplier"))){
                form.getView().setVisible(Boolean.TRUE, ADD_GYS);
                form.getView().setVisible(Boolean.FALSE, INFO_GYS);
            }else{
                DynamicObject supplier = (DynamicObject) model.getValue("yem_supplier");
                // The form's entity id is replaced by the helper's getRequireKey() when
                // isChanged() is true; the resulting id then picks the language used below.
                String entityId = form.getView().getEntityId();
                NewVersionHelper newVersionHelper = new NewVersionHelper(entityId);
                if(newVersionHelper.isChanged()){
                    entityId = newVersionHelper.getRequireKey();
                }
                // 多语言
                if(YEM.isNotEmpty(supplier)){
                    // Entity ids starting with "yem" show the English supplier name, and all other
                    // ids show the Simplified Chinese name.
                    if(entityId.startsWith("yem")){
                        Label gysname = (Label) form.getControl("yem_gysname");
                        gysname.setText(supplier.getLocaleString("name").getLocaleValue_en());
                    }else{
                        Label gysname = (Label) form.getControl("yem_gysname");
                        gysname.setText(supplier.getLocaleString("name").getLocaleValue_zh_CN());
                    }
                }
                Label gystin = (Label) form.getControl("yem_gystin");
                gystin.setText((String) model.getValue("yem_suppliertin"));
                Label gysbank = (Label) form.getControl("yem_gysbank");
                gysbank.setText((String) model.getValue("yem_supplierbank"));
                Label gysacct = (Label) form.getControl("yem_gysacct");
                gysacct.setText((String) model.getValue("yem_supplieracct"));
                Label gyslinkman = (Label) form.getControl("yem_gyslinkman");
                gyslinkman.setText((String) model.getValue("yem_supplierlinkman"));
                Label gystel = (Label) form.getControl("yem_gystel");
                gystel.setText((String) model.getValue("yem_suppliertel"));
                Label gysaddr = (Label) form.getControl("yem_gysaddr");
                gysaddr.setText((String) model.getValue("yem_supplieraddr"));
                Label gysemail = (Label) form.getControl("yem_gysemail");
                gysemail.setText((String) model.getValue("yem_supplieremail"));
                Label gysvx = (Label) form.getControl("yem_gysvx");
                gysvx.setText((String) model.getValue("yem_suppliervx"));
                Label gysqq = (Label) form.getControl("yem_gysqq");
                gysqq.setText((String) model.getValue("yem_supplierqq"));
                Label gysfax = (Label) form.getControl("yem_gysfax");
                gysfax.setText((String) model.getValue("yem_supplierfax"));
                // Reached only when every label lookup succeeded; otherwise the catch below leaves
                // the add/info visibility unchanged.
                form.getView().setVisible(Boolean.FALSE, ADD_GYS);
                form.getView().setVisible(Boolean.TRUE, INFO_GYS);
            }
        }catch (NullPointerException e){
            e.printStackTrace();
            log.error(e);
        }
    }

    /**
     * 客户信息 LABEL 赋值
     * @param form
     */
    public static void setCustomerLabel(AbstractBillPlugIn form) {
        // Mirrors setSupplierLabel for the customer, writing to the yem_payer* labels and the
        // buyer panel pair.
        try {
            IDataModel model = form.getView().getModel();
            if(YEM.isEmpty(model.getValue("yem_customer"))){
                form.getView().setVisible(Boolean.TRUE, ADD_KH);
                form.getView().setVisible(Boolean.FALSE, INFO_KH);
            }else{
                DynamicObject customer = (DynamicObject) model.getValue("yem_customer");
                String entityId = form.getView().getEntityId();
                NewVersionHelper newVersionHelper = new NewVersionHelper(entityId);
                if(newVersionHelper.isChanged()){
                    entityId = newVersionHelper.getRequireKey();
                }
                // 多语言
                if(YEM.isNotEmpty(customer)){
                    // The same entity-id prefix rule as for the supplier: a "yem" prefix gives the
                    // English customer name, and any other id gives Simplified Chinese.
                    if(entityId.startsWith("yem")){
                        Label payername = (Label) form.getControl("yem_payername");
                        payername.setText(customer.getLocaleString("name").getLocaleValue_en());
                    }else{
                        Label payername = (Label) form.getControl("yem_payername");
                        payername.setText(customer.getLocaleString("name").getLocaleValue_zh_CN());
                    }
                }
                Label payertin = (Label) form.getControl("yem_payertin");
                payertin.setText((String) model.getValue("yem_customertin"));
                Label payerbank = (Label) form.getControl("yem_payerbank");
                payerbank.setText((String) model.getValue("yem_customerbank"));
                Label payeracct = (Label) form.getControl("yem_payeracct");
                payeracct.setText((String) model.getValue("yem_customeracct"));
                Label payerlinkman = (Label) form.getControl("yem_payerlinkman");
                payerlinkman.setText((String) model.getValue("yem_customerlinkman"));
                Label payertel = (Label) form.getControl("yem_payertel");
                payertel.setText((String) model.getValue("yem_customertel"));
                Label payeraddr = (Label) form.getControl("yem_payeraddr");
                payeraddr.setText((String) model.getValue("yem_customeraddr"));
                Label payeremail = (Label) form.getControl("yem_payeremail");
                payeremail.setText((String) model.getValue("yem_customeremail"));
                Label payervx = (Label) form.getControl("yem_payervx");
                payervx.setText((String) model.getValue("yem_customervx"));
                Label payerqq = (Label) form.getControl("yem_payerqq");
                payerqq.setText((String) model.getValue("yem_customerqq"));
                Label payerfax = (Label) form.getControl("yem_payerfax");
                payerfax.setText((String) model.getValue("yem_customerfax"));
                form.getView().setVisible(Boolean.FALSE, ADD_KH);
                form.getView().setVisible(Boolean.TRUE, INFO_KH);
            }
        }catch (NullPointerException e){
            e.printStackTrace();
            log.error(e);
        }
    }

    /**
     * 获取往来单位银行信息
     * @param pk
     * @param asstactType
     * @return
     */
    public static DynamicObjectCollection getBankCollInfo(Object pk, String asstactType) {
        // Loads the full counterparty record of entity type asstactType, for example bd_supplier
        // or bd_customer, and returns its entry_bank rows. An empty or absent collection comes
        // back as null, not an empty collection, so callers must null-check.
        DynamicObject supp = BusinessDataServiceHelper.loadSingle(pk, asstactType);
        DynamicObjectCollection bankColls = supp.getDynamicObjectCollection("entry_bank");
        return bankColls != null && bankColls.size() > 0 ? bankColls : null;
    }

    /**
     * 获取往来单位联系人信息
     * @param pk
     * @param asstactType
     * @return
     */
    public static DynamicObjectCollection getLinkmanCollInfo(Object pk, String asstactType) {
        // Same load as getBankCollInfo, but returns the entry_linkman rows; it also returns null
        // when there are none.
        DynamicObject supp = BusinessDataServiceHelper.loadSingle(pk, asstactType);
        DynamicObjectCollection bankColls = supp.getDynamicObjectCollection("entry_linkman");
        return bankColls != null && bankColls.size() > 0 ? bankColls : null;
    }


    /**
     * 供应商人员界面
     * @param pk
     * @return
     */
    public static FormShowParameter getSupplierLinkmanInfoShowParameter(Object pk, long orgid) {
        // Builds, without showing it, a modal ADDNEW parameter for the yem_is_linkman page. The
        // "bill" param tells the page that pk belongs to bd_supplier, and orgid scopes the page to
        // an organization.
        FormShowParameter fsp = new FormShowParameter();
        //设置弹出方式
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setStatus(OperationStatus.ADDNEW);
        //传递缓存值
        fsp.setCustomParam("bill", "bd_supplier");
        fsp.setCustomParam("pk", pk);
        fsp.setCustomParam("orgid", orgid);
        //设置动态表单标识
        fsp.setFormId("yem_is_linkman");
        fsp.setCaption("供应商-人员信息");
        return fsp;
    }


    /**
     * 供应商人员界面
     * @param pk
     * @return
     */
    public static FormShowParameter getSupplierLinkmanInfoShowParameter1(Object pk, long id, long orgid) {
        // The same supplier linkman page as above plus an "id" param. The argument order here is
        // (pk, id, orgid), which differs from the customer overload's (pk, orgid, id), so the two
        // long arguments are easy to swap when calling.
        FormShowParameter fsp = new FormShowParameter();
        //设置弹出方式
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setStatus(OperationStatus.ADDNEW);
        //传递缓存值
        fsp.setCustomParam("bill", "bd_supplier");
        fsp.setCustomParam("pk", pk);
        fsp.setCustomParam("id", id);
        fsp.setCustomParam("orgid", orgid);
        //设置动态表单标识
        fsp.setFormId("yem_is_linkman");
        fsp.setCaption("供应商-人员信息");
        return fsp;
    }



    /**
     * 客户人员界面
     * @param pk
     * @return
     */
    public static FormShowParameter getCustomerLinkmanInfoShowParameter(Object pk, long orgid, long id) {
        // Customer variant of the linkman page with an extra "id" param; note the argument order
        // (pk, orgid, id).
        FormShowParameter fsp = new FormShowParameter();
        //设置弹出方式
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setStatus(OperationStatus.ADDNEW);
        //传递缓存值
        fsp.setCustomParam("bill", "bd_customer");
        fsp.setCustomParam("pk", pk);
        fsp.setCustomParam("id", id);
        fsp.setCustomParam("orgid", orgid);
        //设置动态表单标识
        fsp.setFormId("yem_is_linkman");
        fsp.setCaption("客户-人员信息");
        return fsp;
    }

    /**
     * 客户人员界面
     * @param pk
     * @return
     */
    public static FormShowParameter getCustomerLinkmanInfoShowParameter(Object pk, long orgid) {
        // Customer linkman page without an "id" param; it differs from the supplier builder only
        // in the "bill" value and the caption.
        FormShowParameter fsp = new FormShowParameter();
        //设置弹出方式
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setStatus(OperationStatus.ADDNEW);
        //传递缓存值
        fsp.setCustomParam("bill", "bd_customer");
        fsp.setCustomParam("pk", pk);
        fsp.setCustomParam("orgid", orgid);
        //设置动态表单标识
        fsp.setFormId("yem_is_linkman");
        fsp.setCaption("客户-人员信息");
        return fsp;
    }

    /**
     * 供应商银行界面
     * @param pk
     * @return
     */
    public static FormShowParameter getSupplierBankInfoShowParameter(Object pk, long orgid){
        // Opens the shared yem_tpl_addbankinfo page for a supplier. The "bill" param is how that
        // page knows which entity pk refers to.
        FormShowParameter fsp = new FormShowParameter();
        //设置弹出方式
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setStatus(OperationStatus.ADDNEW);
        //传递缓存值
        fsp.setCustomParam("bill", "bd_supplier");
        fsp.setCustomParam("pk", pk);
        fsp.setCustomParam("orgid", orgid);
        //设置动态表单标识
        fsp.setFormId("yem_tpl_addbankinfo");
        fsp.setCaption("供应商-银行信息");
        return fsp;
    }

    /**
     * 客户银行界面
     * @param pk
     * @return
     */
    public static FormShowParameter getCustomerBankInfoShowParameter(Object pk, long orgid){
        // Same bank page for a customer; only "bill" and the caption differ from the supplier
        // builder.
        FormShowParameter fsp = new FormShowParameter();
        //设置弹出方式
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setStatus(OperationStatus.ADDNEW);
        //传递缓存值
        fsp.setCustomParam("bill", "bd_customer");
        fsp.setCustomParam("pk", pk);
        fsp.setCustomParam("orgid", orgid);
        //设置动态表单标识
        fsp.setFormId("yem_tpl_addbankinfo");
        fsp.setCaption("客户-银行信息");
        return fsp;
    }
    /**
     * 多联系人：设置本方公司联系人
     * @param form
     * @param oldValue
     */
    public static void setCompanyLinkmanf7(AbstractBillPlugIn form, Object oldValue) {
        // Keeps the operator inside the multi-select company linkman list when the operator
        // changes. oldValue is the previous operator and is dropped from the list; the new
        // operator is added if it is missing. For example, ids [5, 7] with old 5 and new 9 become
        // [7, 9], and a new operator already in the list is not added twice.
        IDataModel model = form.getView().getModel();
        DynamicObject oldOperator = (DynamicObject) oldValue;
        DynamicObject operator = (DynamicObject) model.getValue("yem_operator");
        DynamicObjectCollection mulcomplinkman = (DynamicObjectCollection) model.getValue("yem_mulcomplinkman");
        List<Long> mulBaseDataIds = getMulBaseDataIds(mulcomplinkman);
        if(YEM.isNotEmpty(oldOperator) && mulBaseDataIds.contains((Long) oldOperator.getPkValue())){
            // The (Long) cast makes this call List.remove(Object), which removes by value; a
            // primitive long would call remove(int) and remove by index.
            mulBaseDataIds.remove((Long) oldOperator.getPkValue());
        }
        if(YEM.isNotEmpty(operator) && !mulBaseDataIds.contains((Long) operator.getPkValue())){
            mulBaseDataIds.add((Long) operator.getPkValue());
        }
        // The field is set from an array of ids and then read back, because setPhone needs the
        // stored row collection, not the ids.
        model.setValue("yem_mulcomplinkman", mulBaseDataIds.toArray());
        Object value = model.getValue("yem_mulcomplinkman");
        setPhone(form, value);
    }

    /**
     * Each row of a multi-select field wraps the chosen base data under fbasedataid; this collects
     * those pks in row order into a new mutable list, which is empty for an empty collection.
     */
    public static List<Long> getMulBaseDataIds(DynamicObjectCollection baseDatas) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject baseData : baseDatas) {
            baseData = baseData.getDynamicObject("fbasedataid");
            ids.add((Long) baseData.getPkValue());
        }
        return ids;
    }

    /**
     * 设置联系人、电话等
     * @param form
     * @param newValue
     */
    public static void setPhone(AbstractBillPlugIn form, Object newValue) {
        // Joins the name, phone, email, QQ and WeChat values of every selected linkman and writes
        // them to both the yem_company* model fields and the company labels. The labels therefore
        // update without a call to setCoLabel. An empty selection writes empty strings everywhere.
        IDataModel model = form.getView().getModel();
        String names = "";
        String phones = ""; // 电话
        String emails = "";
        String qqnumbers = "";
        String wechats = "";
        DynamicObjectCollection users = (DynamicObjectCollection) newValue;
        for (int i = 0; i < users.size(); i++) {
            DynamicObject user = users.get(i);
            user = (DynamicObject) user.getDynamicObject("fbasedataid");
            names = names + user.getString("name");
            phones = phones + user.getString("phone");
            emails = emails + user.getString("email");
            qqnumbers = qqnumbers + user.getString("yem_qqnumber");
            wechats = wechats + user.getString("yem_wechat");
            // A full-width "；" goes after every entry except the last, so two users named A and B
            // give "A；B" with no trailing separator.
            if(users.size()-1 != i){
                names = names + "；";
                phones = phones + "；";
                emails = emails + "；";
                qqnumbers = qqnumbers + "；";
                wechats = wechats + "；";
            }
        }
        model.setValue("yem_companylinkman", names);
        model.setValue("yem_companytel", phones);
        model.setValue("yem_companyemail", emails);
        model.setValue("yem_companyqq", qqnumbers);
        model.setValue("yem_companyvx", wechats);

        // Only the five contact labels are refreshed here; the other company labels keep whatever
        // setCoLabel last wrote.
        Label colinkman = (Label) form.getControl("yem_colinkman");
        colinkman.setText(names);
        Label cotel = (Label) form.getControl("yem_cotel");
        cotel.setText(phones);
        Label coemail = (Label) form.getControl("yem_coemail");
        coemail.setText(emails);
        Label covx = (Label) form.getControl("yem_covx");
        covx.setText(wechats);
        Label coqq = (Label) form.getControl("yem_coqq");
        coqq.setText(qqnumbers);
    }
}
