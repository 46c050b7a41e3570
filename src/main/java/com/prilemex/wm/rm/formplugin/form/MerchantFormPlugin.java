/*
 * Drives the merchant record form: grey and black listing, the organisation lists, name
 * normalisation, contact and bank defaults, and field rules keyed on the merchant type. Toolbar
 * clicks either open a modal reason form or clear a listing flag and save. When a reason form
 * closes, closedCallBack writes the returned text and the flag onto the record and then saves.
 * Field edits go through propertyChanged, which fills yem_useorgs when org changes, strips spaces
 * from the name fields, keeps one row of the contact and bank entries per selection flagged as
 * default, and shows or hides the classification fields. New records start with every enabled
 * Orgform02 organisation in yem_useorgs, and the same list minus the current org in yem_useorgsd.
 */
package com.prilemex.wm.rm.formplugin.form;

import com.alibaba.nacos.common.utils.StringUtils;
import com.prilemex.wm.utils.BdCtrlUtil;
import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class MerchantFormPlugin extends AbstractBillPlugIn {


    private static final String KEY_MBAR = "tbmain";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener must be added to the tbmain toolbar here, or itemClick would never receive
        // its button clicks.
        Toolbar mbar = getView().getControl(KEY_MBAR);
        mbar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Greylisting and blacklisting open a reason dialog. The button key becomes the
            // callback action id, and closedCallBack uses it to tell which flag to set.
            case "yem_graylisted":
                showReasonForm("yem_cm_regigreting", "yem_graylisted");
                break;

            case "yem_blacklisted":
                this.showReasonForm("yem_cm_blacklists", "yem_blacklisted");
                break;

            case "yem_ungraylisted":
                // Clearing a listing turns off the flag, empties the reason and saves at once,
                // without asking for confirmation.
                getModel().setValue("yem_grey", false);
                getModel().setValue("yem_greyreson", "");
                getView().invokeOperation("save");
                break;

            case "yem_cancelblacklist":
                getModel().setValue("yem_blacklistcusorsup", false);
                getModel().setValue("yem_bleakreson", "");
                getView().invokeOperation("save");
                break;

        }
    }

    private void addclientvendorgroup(String customers, String suppliers) {
        Long customerId = 0L;
        RequestContext.get().getAccountId();
        long countryid = 0;
        DynamicObject yemClassifycustomer = (DynamicObject) getModel().getValue(customers);
        DynamicObject yemClassifysupplier = (DynamicObject) getModel().getValue(suppliers);
        DynamicObject country = (DynamicObject) getModel().getValue("yem_country");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        String yemSocietycreditcode = (String) getModel().getValue("yem_societycreditcode");
        String yemMerchantstnames = (String) getModel().getValue("yem_merchantstnames");
        String yemMerchantstnamesEn = (String) getModel().getValue("yem_merchantstnames_en");
        ILocaleString yemArtificialperson = (ILocaleString) getModel().getValue("yem_artificialperson");
        ILocaleString yemMerchantstname = (ILocaleString) getModel().getValue("yem_merchantstname");
        yemMerchantstname.setLocaleValue_zh_CN(yemMerchantstnames);
        yemMerchantstname.setLocaleValue_en(yemMerchantstnamesEn);

        // 选择了客户分类时，自动创建客户档案
        if (null != yemClassifycustomer) {
            if (null != country) {
                countryid = country.getLong("id");
            }
            DynamicObject standard = yemClassifycustomer.getDynamicObject("standard");
            long classifycustomerid = yemClassifycustomer.getLong("id");
            DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("bd_customer");
            customer.set("status","C");
            customer.set("createorg",org);
            customer.set("useorg", org);
            customer.set("enable", "1");
            customer.set("country", countryid);
            customer.set("societycreditcode", yemSocietycreditcode);
            customer.set("artificialperson",yemArtificialperson);
            customer.set("group", yemClassifycustomer);//客户分组
            customer.set("name", yemMerchantstname);//中文名称
            DynamicObjectCollection entryGroupstandard = customer.getDynamicObjectCollection("entry_groupstandard");
            DynamicObject dynamicObject = entryGroupstandard.addNew();
            dynamicObject.set("standardid", standard);
            dynamicObject.set("groupid", classifycustomerid);
            SaveServiceHelper.saveOperate("bd_customer", new DynamicObject[]{customer});
        }
        // 选择了供应商分类时，自动创建供应商档案
        if (null != yemClassifysupplier) {
            DynamicObject standards = yemClassifysupplier.getDynamicObject("standard");

            if (null != country) {
                countryid = country.getLong("id");
            }
            long classifysupplierid = yemClassifysupplier.getLong("id");
            DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
            supplier.set("group", yemClassifysupplier);//供应商分组
            supplier.set("name", yemMerchantstname);//中文名称
            supplier.set("useorg", org);
            supplier.set("enable", "1");
            supplier.set("country", countryid);
            supplier.set("societycreditcode", yemSocietycreditcode);
            supplier.set("artificialperson",yemArtificialperson);
            DynamicObjectCollection entryGroupstandard = supplier.getDynamicObjectCollection("entry_groupstandard");
            DynamicObject dynamicObject = entryGroupstandard.addNew();
            dynamicObject.set("standardid",standards);
            dynamicObject.set("groupid", classifysupplierid);
            SaveServiceHelper.saveOperate("bd_supplier", new DynamicObject[]{supplier});
        }

    }

    private void entryGroupstandards(DynamicObject customer,DynamicObject standard,long classifycustomerid){


    }

    
    /**
     * The dialog opens modally in add-new mode. It receives the record's current reasons as custom
     * parameters, and its result comes back through closedCallBack under the button key.
     */
    public void showReasonForm(String dynamicform, String button) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(dynamicform);//设置对话框的名字
        Map<String, Object> map = showInfoForm();//获取当前单据上的原因，用作弹出框默认值
        showParameter.setCustomParams(map);//给弹出框赋值
        showParameter.setCloseCallBack(new CloseCallBack(this, button));
        getView().showForm(showParameter);//打开对话框
    }

    /**
     * Builds the default values for the dialog from the header data. A reason is left out only
     * when it equals the empty string, so a null reason is still put into the map.
     */
    private Map<String, Object> showInfoForm() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);//获取表头数据包
        Map map = new HashMap<String, Object>();
        String yem_greyreson = dataEntity.getString("yem_greyreson");
        String yem_bleakreson = dataEntity.getString("yem_bleakreson");
        if (!"".equals(yem_greyreson)) {
            map.put("yem_greyreson", yem_greyreson);
        }

        if (!"".equals(yem_bleakreson)) {
            map.put("yem_bleakreson", yem_bleakreson);
        }
        return map;
    }

    /**
     * 关闭
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        Object returnData = closedCallBackEvent.getReturnData();
        // The dialog returns a map whose yem_largetextfield entry holds the typed reason. A null
        // return, for example when the dialog is closed without data, skips the update.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "yem_graylisted") && null != closedCallBackEvent.getReturnData()) {
            HashMap<String, Object> values = ((HashMap<String, Object>) returnData);

            setInwardInfo(values);
        }

        if (StringUtils.equals(closedCallBackEvent.getActionId(), "yem_blacklisted") && null != closedCallBackEvent.getReturnData()) {
            HashMap<String, Object> values = ((HashMap<String, Object>) returnData);
            setInwardInfos(values);
        }
        // Save runs after every closed callback, whether or not any data came back.
        this.getView().invokeOperation("save");  //保存，触发保存事件

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The status image is refreshed each time data is bound, so a loaded record shows the
        // picture for its level.
        initData();
    }

    public void initData() {
        String yem_level = (String) getModel().getValue("yem_level");
        Image image = (Image) this.getControl("yem_imagejzt");
        // The file name comes straight from yem_level. For example, level A gives
        // /isv/yem/globalimgs/images/A.png, and a null level gives null.png.
        image.setUrl(String.format("/isv/yem/globalimgs/images/%s.png", yem_level));
    }

    private void setInwardInfo(HashMap<String, Object> values) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The greylist reason is taken from the dialog's large text field, and the grey flag is
        // then set to true. setInwardInfos does the same for the blacklist fields.
        model.setValue("yem_greyreson", values.get("yem_largetextfield"));
        model.setValue("yem_grey", true);

    }
    private void setInwardInfos(HashMap<String, Object> values) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        model.setValue("yem_bleakreson", values.get("yem_largetextfield"));
        model.setValue("yem_blacklistcusorsup", true);

    }


    /**
     * 操作前事件
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        String key = operate.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        getView();
        IDataModel model = getModel();

        if (key.equals("audit")) {

        }
    }

    /**
     * 字段值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "yem_moreclienttype":
                moreclientType();
                break;

            case "org": {
                // Clearing the org skips the update and leaves yem_useorgs as it was.
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                if (null == org) {
                    break;
                }
                //获取id
                Long orgid = (Long) org.get("id");
                //获取该事业部下的所有子节点
                List<Long> subOrgIds = BdCtrlUtil.getSubOrgIds(orgid);
                //转为动态List集合
                ArrayList<Object> dynamicList = new ArrayList<Object>(subOrgIds);
                //从dynamicList集合中获取动态数组
                final Object[] MyArray = dynamicList.toArray();
                // yem_useorgs is replaced with the id list that BdCtrlUtil.getSubOrgIds returns
                // for the chosen org, passed to setValue as an Object array.
                getModel().setValue("yem_useorgs", MyArray);
                break;
            }

            case "yem_merchantstnames":
            case "yem_merchantstnames_en":
            {
                // The two plain name fields are copied into the Chinese and English values of the
                // multi-language name. With no break, control then falls through to trims.
                String yemMerchantstnames = (String) getModel().getValue("yem_merchantstnames");
                String yemMerchantstnamesEn = (String) getModel().getValue("yem_merchantstnames_en");
                ILocaleString yemMerchantstnamed = (ILocaleString) getModel().getValue("yem_merchantstname");
                yemMerchantstnamed.setLocaleValue_zh_CN(yemMerchantstnames);
                yemMerchantstnamed.setLocaleValue_en(yemMerchantstnamesEn);
            }
            case "yem_merchantstname":
            case "yem_nameqcc":
            case "yem_formername":

                trims();
                break;
            case "yem_isdefault_linkman":
            {
                // Whenever a default-contact flag changes, each contact row is recomputed. Rows
                // currently selected in the grid become true and all others become false. For
                // example, with rows 0, 1 and 2 and row 1 selected, only row 1 stays flagged.
                EntryGrid entryGrid = this.getControl("yem_personinfor");
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObjectCollection personinfor = getModel().getEntryEntity("yem_personinfor");
                for (DynamicObject dynamicObject: personinfor){
                    int i = personinfor.indexOf(dynamicObject);
                    boolean mark = false;
                    for(int a : selectRows){
                        if(a==i){
                            mark = true;
                            break;
                        }
                    }
                    if(mark){
                        getModel().setValue("yem_isdefault_linkman",true,i);
                    }else{
                        getModel().setValue("yem_isdefault_linkman",false,i);
                    }

                }
                break;
            }
            case "yem_isdefault_bank":
            {
                // The bank entry follows the same rule: only the rows selected in the bank grid
                // keep yem_isdefault_bank set.
                EntryGrid entryGrids = this.getControl("yem_bankinfor");
                int[] selectRowsd = entryGrids.getSelectRows();
                DynamicObjectCollection bankinfor = getModel().getEntryEntity("yem_bankinfor");
                for (DynamicObject dynamicObject: bankinfor){
                    int i = bankinfor.indexOf(dynamicObject);
                    boolean mark = false;
                    for(int a : selectRowsd){
                        if(a==i){
                            mark = true;
                            break;
                        }
                    }
                    if(mark){
                        getModel().setValue("yem_isdefault_bank",true,i);
                    }else{
                        getModel().setValue("yem_isdefault_bank",false,i);
                    }

                }
                break;
            }

        }

    }

    /**
     * Removes every space, not only leading and trailing ones, from the five name fields and
     * writes them back. For example, "Ab C" becomes "AbC". A null locale value of the
     * multi-language name becomes an empty string.
     */
    public void trims() {
        ILocaleString yemMerchantstname = (ILocaleString) getModel().getValue("yem_merchantstname");
        String yemMerchantstnames = (String) getModel().getValue("yem_merchantstnames");
        String yemMerchantstnamesEn = (String) getModel().getValue("yem_merchantstnames_en");
        String yemNameqcc = (String) getModel().getValue("yem_nameqcc");
        String yemFormername = (String) getModel().getValue("yem_formername");

        String newNamea = yemMerchantstname.getLocaleValue() == null ? "" : yemMerchantstname.getLocaleValue().replace(" ", "");
        String newNameb = yemMerchantstnames.replace(" ", "");
        String newNamec = yemMerchantstnamesEn.replace(" ", "");
        String newNamed = yemNameqcc.replace(" ", "");
        String newNamee = yemFormername.replace(" ", "");
        getModel().setValue("yem_merchantstname", newNamea);
        getModel().setValue("yem_merchantstnames", newNameb);
        getModel().setValue("yem_merchantstnames_en", newNamec);
        getModel().setValue("yem_nameqcc", newNamed);
        getModel().setValue("yem_formername", newNamee);

    }


    /**
     * 根据客商类型控制显示与必录：包含A时客户分类显示且必录；包含B、C、D、E、F、G任一时供应商分类显示且必录；
     * 包含C时勾选yem_checks；客商类型为空时两个分类都隐藏且非必录。
     *
     */
    public void moreclientType() {
        String yemMoreclienttype = (String) getModel().getValue("yem_moreclienttype");
        FieldEdit classifycustomer = (FieldEdit) this.getView().getControl("yem_classifycustomer");
        FieldEdit classifysupplier = (FieldEdit) this.getView().getControl("yem_classifysupplier");

        // The type is checked with contains, so a type value that includes several letters can
        // turn on both classification fields at once.
        if (YEM.isNotEmpty(yemMoreclienttype)) {

            if (yemMoreclienttype.contains("A")) {
                getView().setVisible(true, "yem_classifycustomer");
                classifycustomer.setMustInput(true);
            } else {
                getView().setVisible(false, "yem_classifycustomer");
                classifycustomer.setMustInput(false);
            }

            if (yemMoreclienttype.contains("B") || yemMoreclienttype.contains("D") || yemMoreclienttype.contains("E") || yemMoreclienttype.contains("F") || yemMoreclienttype.contains("C") || yemMoreclienttype.contains("G")) {
                getView().setVisible(true, "yem_classifysupplier");
                classifysupplier.setMustInput(true);
            } else {
                getView().setVisible(false, "yem_classifysupplier");
                classifysupplier.setMustInput(false);
            }
            if (yemMoreclienttype.contains("C")) {
                getModel().setValue("yem_checks",true);
            }else {
                getModel().setValue("yem_checks",false);
            }

        } else {
            // An empty type hides and un-requires both classifications but does not change
            // yem_checks.
            getView().setVisible(false, "yem_classifycustomer", "yem_classifysupplier");
            classifycustomer.setMustInput(false);
            classifysupplier.setMustInput(false);
        }
    }

    /**
     * 新建时，可使用组织默认为全部启用的事业部形态（Orgform02）组织，
     * 不可用组织为其中除当前组织以外的组织
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long currentUserId = UserServiceHelper.getCurrentUserId();
        Long currentUserOrgId = UserServiceHelper.getUserMainOrgId(currentUserId);
        List<Long> subOrgIds = new ArrayList<Long>();

        // The query returns every enabled organisation whose pattern number is Orgform02, not only
        // those under the user's org.
        QFilter qFilter = new QFilter("orgpattern.number", "=", "Orgform02");
        qFilter.and("enable", "=", "1");
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_org", "orgpattern,name,id", qFilter.toArray());
        for (DynamicObject dynamicObject : load) {
            long id = (long) dynamicObject.getLong("id");
            subOrgIds.add(id);
        }
        //转为动态List集合
        ArrayList<Object> dynamicLists = new ArrayList<Object>(subOrgIds);
        //从dynamicList集合中获取动态数组
        final Object[] myArrays = dynamicLists.toArray();
        getModel().setValue("yem_useorgs", myArrays);

        // 不可用组织：去掉当前组织
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // Only the current org's primary key is removed from the list. For example, with orgs 10,
        // 20 and 30 and org 20, yem_useorgs holds 10, 20 and 30 while yem_useorgsd holds 10 and
        // 30.
        if (null != org) subOrgIds.remove(org.getPkValue());

        // 转为动态List集合
        ArrayList<Object> dynamicList = new ArrayList<Object>(subOrgIds);
        // 从dynamicList集合中获取动态数组
        final Object[] myArray = dynamicList.toArray();
        getModel().setValue("yem_useorgsd", myArray);
    }
}
