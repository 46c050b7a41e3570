/*
 * Keeps a purchase order form's derived fields in step with user edits. Field changes are routed
 * by name: the header total is copied from totalamount, payment rows are recomputed from rate,
 * total and exchange rate, the supplier's yem_area and the chosen customer are written into every
 * billentry row, and a changed material clears six dependent lookups on its row. Lookup pickers
 * for those six fields are filtered through BillSmallFunctionsUtils, with a code for each field.
 * After data is bound, the header total is rebuilt from the rows. For billstatus "C", deposit
 * amounts are summed from linked ap_payapply records and the bill is saved.
 */
package com.prilemex.wm.dt.formplugin.form;

import com.prilemex.wm.utils.AttachmentTypeUtils;
import com.prilemex.wm.utils.BillSmallFunctionsUtils;
import com.prilemex.wm.utils.PricingColourChangeUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurorderbillFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //合同物料名称
        BasedataEdit yem_contractname = (BasedataEdit)this.getControl("yem_contractname");
        yem_contractname.addBeforeF7SelectListener(this);
        //材料
        BasedataEdit yem_invoicename = (BasedataEdit)this.getControl("yem_materialspec");
        yem_invoicename.addBeforeF7SelectListener(this);
        //发票名称
        BasedataEdit billentry_yem_invoicename = (BasedataEdit)this.getControl("yem_invoicename");
        billentry_yem_invoicename.addBeforeF7SelectListener(this);
        //材质
        ((BasedataEdit)this.getControl("yem_texture")).addBeforeF7SelectListener(this);
        //产地
        ((BasedataEdit)this.getControl("yem_producingarea")).addBeforeF7SelectListener(this);
        //其他
        ((BasedataEdit)this.getControl("yem_other")).addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //得到更改的属性
        String name = e.getProperty().getName();
        //更改属性的更改信息
        ChangeData changeData = (ChangeData) e.getChangeSet()[0];
        int index = changeData.getRowIndex();
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        switch (name){
            case "amountandtax"://表体价税合计
                // This copies header totalamount rather than summing the rows again, so the result
                // depends on totalamount already holding the updated value.
                setTotalPrice();
                break;
            case "yem_supplier":
                setDaq();
                break;
            case "yem_customer":
                customer();
                break;
            case "payrate"://付款比例
            case "totalallamount"://价税合计
            case "exchangerate"://汇率
                // The three fields share one handler because each payment row's amounts depend on
                // all of them.
                setpaymentamt();
                break;
            case "yem_attachmenttype"://提交后查询附件标签是否必录标签
                    IFormView views = this.getView();
                    String entityId = getView().getEntityId();//单据标识
                    AttachmentTypeUtils attachmentTypeUtils = new AttachmentTypeUtils();
                    // SignStateUpdate gets the entity id and the view. yem_singstate is refreshed
                    // afterwards so whatever it wrote shows on screen.
                    attachmentTypeUtils.SignStateUpdate(entityId,views);
                    this.getView().updateView("yem_singstate");
                break;
            case "material"://物料编码
                // The changed row's index is passed so that only that row's dependent lookups are
                // cleared.
                material(index);
                break;
            case "yem_specialoffer"://特价
            case "yem_policyname"://政策名称
                // The yem_specialoffer / yem_policyname pair is handled for the changed billentry
                // row only, through PricingColourChangeUtil.
                PricingColourChangeUtil.setMustEntering(index,model,view,"yem_specialoffer","yem_policyname","billentry");
                break;
            default:
                break;
        }
    }

    private void material(int e) {
        // Clears the six lookup fields on row e only; other rows keep their values. None of these
        // fields has a case in propertyChanged, so clearing them starts no further handling there.
        DynamicObjectCollection billentrys = this.getModel().getEntryEntity("billentry");
        this.getModel().setValue("yem_contractname",null,e);
        this.getModel().setValue("yem_invoicename",null,e);
        this.getModel().setValue("yem_materialspec",null,e);
        this.getModel().setValue("yem_texture",null,e);
        this.getModel().setValue("yem_producingarea",null,e);
        this.getModel().setValue("yem_other",null,e);
    }
    /**
     * 付款金额=付款比例*价税合计/100，付款金额本位币=付款金额*汇率
     */
    private void setpaymentamt() {
        // Rows whose payrate is zero or negative are skipped and keep their previous amounts.
        // Example: payrate 30 and totalallamount 1000 give 30*1000/100 = 300; with exchangerate 7
        // the base amount is 2100.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BigDecimal totalamount1 = (BigDecimal)this.getModel().getValue("totalallamount");
        BigDecimal exchangerate = (BigDecimal)this.getModel().getValue("exchangerate");
        DynamicObjectCollection purbillentry = dataEntity.getDynamicObjectCollection("purbillentry_pay");
        for (DynamicObject objectCollection : purbillentry) {
            // indexOf supplies the row position that setValue needs for this entry row.
            int indexOf = purbillentry.indexOf(objectCollection);
            BigDecimal payrate = objectCollection.getBigDecimal("payrate");
            if (payrate.compareTo(new BigDecimal(0))> 0){//当付款比例大于0时
                BigDecimal yem_paymentamt = payrate.multiply(totalamount1).divide(new BigDecimal(100));//金额=价税合计*金额比例
                this.getModel().setValue("yem_paymentamt",yem_paymentamt,indexOf);
                // The base amount is computed from the value read back from the row after
                // setValue, not from the local yem_paymentamt.
                BigDecimal yem_paymentamt1 = objectCollection.getBigDecimal("yem_paymentamt");
                BigDecimal multiply = yem_paymentamt1.multiply(exchangerate);
                this.getModel().setValue("yem_paymentbaseamt",multiply,indexOf);//付款金额本币
            }
        }
    }
    /**
     * 价税合计
     */
    private void setTotalPrice(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // totalamount is copied unchanged. When the model raises a change for totalallamount, the
        // switch in propertyChanged sends it on to setpaymentamt.
        BigDecimal totalamount = dataEntity.getBigDecimal("totalamount");
        this.getModel().setValue("totalallamount",totalamount);
    }
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        switch (name){
            // A new billentry row starts without yem_daq and yem_prospectivecust, so both are
            // rewritten on every row, the new one included, from the current header values.
            case "billentry":
                setDaq();
                customer();
                break;
            default:
                break;

        }
    }
    /***
     * 销售区域匹配法区
     */
    public void setDaq(){
        // Every row gets the supplier's yem_area, or null when no supplier is chosen, so no row
        // keeps an area from an earlier supplier. An empty entry is left as it is.
        DynamicObject yemSupplier = (DynamicObject) this.getModel().getValue("yem_supplier");
        if (yemSupplier != null) {
            DynamicObject yemDaq = yemSupplier.getDynamicObject("yem_area");//法区
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("billentry");
            if (dynamicObjectCollection.size() != 0){
                for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                    this.getModel().setValue("yem_daq",yemDaq,i);
                }
            }
        }else {
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("billentry");
            if (dynamicObjectCollection.size() != 0){
                for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                    this.getModel().setValue("yem_daq",null,i);
                }
            }
        }
    }

    //匹配意向客户
    private void customer() {
        // Mirrors setDaq: the header yem_customer is copied to yem_prospectivecust on every row,
        // and cleared on every row when the header is empty.
        DynamicObject yemCustomer = (DynamicObject)this.getModel().getValue("yem_customer");
        if (yemCustomer != null){
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("billentry");
            if (dynamicObjectCollection.size() != 0){
                for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                    this.getModel().setValue("yem_prospectivecust",yemCustomer,i);
                }
            }
        }else {
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("billentry");
            if (dynamicObjectCollection.size() != 0){
                for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                    this.getModel().setValue("yem_prospectivecust",null,i);
                }
            }
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
        // totalallamount is set to the sum of the rows' amountandtax. With no rows, the field
        // stays as loaded.
        BigDecimal totalallamount = BigDecimal.ZERO;
        for (DynamicObject billentryEntries : billentry){
            // Null row amounts count as zero. For example, rows holding 100, null and 50 give 150.
            BigDecimal amountandtax = billentryEntries.getBigDecimal("amountandtax");
            if (amountandtax != null){
                totalallamount = totalallamount.add(amountandtax);
            }
        }
        if (!billentry.isEmpty()){
            this.getModel().setValue("totalallamount",totalallamount);
        }
        String billstatus = (String) this.getModel().getValue("billstatus");
        // amtBond both writes fields and saves, so it runs on every bind of a bill whose
        // billstatus is "C", not only on an explicit save.
        if ("C".equals(billstatus)){
            amtBond();
        }
    }
    //合同保证金回写
    private void amtBond() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Object pkValue = dataEntity.getPkValue();
        BigDecimal yem_amt_bond = BigDecimal.ZERO;//可抵扣金额（合同保证金）初始值为0
        BigDecimal yem_amt_bondbail = BigDecimal.ZERO;//可抵扣金额（保证金）初始值为0
        // Every ap_payapply whose sourcebillid equals this bill's primary key is loaded, with only
        // the entry, e_paidamt and yem_prepaidtype fields requested.
        DynamicObject[] bondSql = BusinessDataServiceHelper.load("ap_payapply","entry,e_paidamt,yem_prepaidtype",new QFilter[]{new QFilter("sourcebillid","=",pkValue)});
        for (DynamicObject obj : bondSql){
            String yem_prepaidtype = obj.getString("yem_prepaidtype");//合同保证金类型
            // Type "A" adds into yem_amt_bondbail and type "B" into yem_amt_bond. Any other type
            // is ignored. Example: an "A" apply with rows 200 and 300 and a "B" apply with 1000
            // give 500 and 1000.
            if ("A".equals(yem_prepaidtype)){//保证金
                DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection("entry");
                if (dynamicObjectCollection.size() != 0){
                    for (DynamicObject dynamicObjectCollections : dynamicObjectCollection){//分录
                        yem_amt_bondbail = yem_amt_bondbail.add(dynamicObjectCollections.getBigDecimal("e_paidamt"));
                    }
                }
            }
            if ("B".equals(yem_prepaidtype)){//合同保证金
                DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection("entry");
                if (dynamicObjectCollection.size() != 0){
                    for (DynamicObject dynamicObjectCollections : dynamicObjectCollection){//分录
                        BigDecimal e_paidamt = dynamicObjectCollections.getBigDecimal("e_paidamt");
                        yem_amt_bond = yem_amt_bond.add(dynamicObjectCollections.getBigDecimal("e_paidamt"));
                    }
                }
            }
        }
        // Both fields are set even when no apply matched, which resets them to zero.
        this.getModel().setValue("yem_amt_bond",yem_amt_bond);//合同保证金
        this.getModel().setValue("yem_amt_bondbail",yem_amt_bondbail);//保证金
        // The model's data entity is saved straight from the bind event, so the totals written
        // during this bind are stored without a user save.
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        //得到下拉框的控件key
        String name = e.getProperty().getName();
        IFormView view = this.getView();
        // Each field passes its own code to qFilterMaterial along with the "material" key. Codes
        // must stay paired with these field names, and a field without a case gets no filter from
        // this method.
        switch (name){
            //合同物料名称
            case "yem_contractname":
                BillSmallFunctionsUtils.qFilterMaterial(view,e,"001","material");
                break;
            //发票名称
            case "yem_invoicename":
                BillSmallFunctionsUtils.qFilterMaterial(view,e,"002","material");
                break;
            //材料
            case "yem_materialspec":
                BillSmallFunctionsUtils.qFilterMaterial(view,e,"003","material");
                break;
            case "yem_texture"://材质
                BillSmallFunctionsUtils.qFilterMaterial(view,e,"004","material");
                break;
            case "yem_producingarea"://产地
                BillSmallFunctionsUtils.qFilterMaterial(view,e,"005","material");
                break;
            case "yem_other"://其他
                BillSmallFunctionsUtils.qFilterMaterial(view,e,"006","material");
                break;
            default:
                break;
        }
    }
    /**
     * 带出组合价格
     */
    private void qFilterThispointpriceCombin(BeforeF7SelectEvent e) {
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> QFilters = new ArrayList<>();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        //获取物料
        DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject dynamicObjectCollections : billentry){
            DynamicObject material = dynamicObjectCollections.getDynamicObject("material");
            //当物料不为空
            if (material != null){
                long id = material.getLong("id");
                QFilter qFilter = new QFilter("yem_material.id","=",id);
                QFilters.add(qFilter);
            }
        }
        formShowParameter.getListFilterParameter().setQFilters(QFilters);
    }

}
