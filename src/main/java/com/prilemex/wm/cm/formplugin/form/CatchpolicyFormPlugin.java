/*
 * Backs the approval-policy bill form and reacts after two operations. "donothing-sx" marks the
 * bill effective and writes it back to the purchase order named in yem_procure. For each purchase
 * inbound bill of that order it pushes a purchase catch-up bill, sets the approved price on it,
 * and adds one policy row per detail row to the order. "donothing" opens a modal form seeded with
 * the sales catch-up rows, and closedCallBack finishes that flow. It rebuilds the sales rows from
 * the returned data, rewrites the policy rows on each sales order, and push-saves sales outbound
 * bills that have no sales catch-up bill yet. Both flows work on the model's data entity and
 * persist changes directly through the service helpers.
 */
package com.prilemex.wm.cm.formplugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 批复政策单
 */
public class CatchpolicyFormPlugin extends AbstractBillPlugIn {

    /**
     * The same string is the form id of the modal opened by donothing and the close-callback
     * action id. closedCallBack recognises the return only by comparing with it, so both uses must
     * stay equal.
     */
    private static final String KEY_INWARDINFO = "yem_retroactivepolicy";
    /**
     * Entity number used by both sales-order loads in closedCallBack.
     */
    private final String SMSALORDER = "sm_salorder";

    /**
     * Dispatches on the operation key after the platform has run the operation; any other key does
     * nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs)
    {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // This is the entity that the "donothing-sx" branch flags and persists before
        // reversePurchase runs.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        switch (operateKey) {
            case "donothing-sx":
                // The flag is set on both the view model and the entity, then stored with update
                // before reversePurchase. The effective state is therefore saved even when
                // reversePurchase finds no purchase order and returns.
                this.getModel().setValue("yem_whethereffe",true);
                dataEntity.set("yem_whethereffe",true);
                SaveServiceHelper.update(dataEntity);
                reversePurchase();
                break;
            case "donothing":
                // Only opens the modal; the sales-order work happens later, when it closes, in
                // closedCallBack.
                donothing();
                break;
            default:
                break;
        }
    }

    /**
     * 不执行，打开表单
     */
    private void donothing(){
        // Builds a modal add-new form under KEY_INWARDINFO and passes the sales catch-up rows as
        // custom parameters. The callback registered here routes the close back to this plugin.
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> map = showInfoForm();
        showParameter.setFormId(KEY_INWARDINFO);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_INWARDINFO));
        showParameter.setCustomParams(map);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 生成追补采购单并反写到采购订单的追补价格和金额
     */
    private void reversePurchase(){
        //获取采购订单
        String yemProcure = (String) this.getModel().getValue("yem_procure");
        //追补政策的追补明细
        DynamicObjectCollection yemCmCatchpolicyCg = this.getModel().getEntryEntity("yem_cm_catchpolicy_cg");

        // With no purchase order number there is nothing to write back, so the method ends before
        // any load.
        if("".equals(yemProcure)){
            return;
        }
        // Id of this policy bill, stored as the policy reference in every row added to the
        // purchase order.
        long id = (Long)this.getModel().getValue("id");
        // The purchase order is found by bill number, loading only the id, number and policy-entry
        // fields read or written below.
        DynamicObject pmPurorderbill = BusinessDataServiceHelper.loadSingle("pm_purorderbill",
                "id,billno,yem_catchpolicentry.yem_catchpolic,"
                + "yem_catchpolicentry.yem_isdown,yem_catchpolicentry.yem_prices,"
                + "yem_catchpolicentry.yem_chaseamt,yem_catchpolicentry.yem_purchasecatch",
                new QFilter[]{new QFilter("billno", "=", yemProcure)});
        // When no order matches, nothing is pushed or saved.
        if(null != pmPurorderbill){
            //是否生成采购追补单
            Map<String,Boolean> map = new HashMap<>();
            //明细行里的追补政策
            DynamicObjectCollection dynamicObjectCollection = pmPurorderbill.getDynamicObjectCollection("yem_catchpolicentry");
            // The order id links the order to its purchase inbound bills through yem_corebillid.
            long pmPurorderbillId = pmPurorderbill.getLong("id");
            // Every inbound bill whose yem_corebillid equals the order id becomes a push source.
            DynamicObject[] im_purinbill = BusinessDataServiceHelper.load("im_purinbill",
                    "id,billno", new QFilter[]{new QFilter("yem_corebillid", "=", pmPurorderbillId)});
            //判断该批复政策是否可以生成采购追补
            if(im_purinbill.length > 0){
                // Each inbound bill is pushed on its own, but map holds a single key, so the flag
                // left after the loop reflects only the last bill. For example, bill A succeeds
                // (true) and bill B fails (false), so the order rows get false.
                for (DynamicObject object : im_purinbill) {
                    long purinbillid = object.getLong("id");
                    PushArgs args = getPushArgs(purinbillid);
                    // The push converts without saving; the target is saved below only when
                    // conversion succeeds and yields at least one bill.
                    ConvertOperationResult pushResult = ConvertServiceHelper.push(args);
                    if(pushResult.isSuccess()){
                        //创建一个目标单据元数据（采购追补单单据元数据）
                        MainEntityType targetMainType = EntityMetadataCache
                                .getDataEntityType("yem_is_purchasecatchup");
                        //获取目标单数据包
                        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(
                                new IRefrencedataProvider(){
                                    // Fills referenced data into the converted objects so the
                                    // loaded target bill carries its referenced fields.
                                    @Override
                                    public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                                        BusinessDataReader.loadRefence(objs, dType);
                                    }
                                }, targetMainType);
                        // Only the first converted bill is edited and saved.
                        if(targetBillObjs.size() > 0){
                            DynamicObject targetBillObj = targetBillObjs.get(0);
                            // Every target line is overwritten once per detail row of this policy,
                            // so with several detail rows the last row's price ends up on all
                            // lines.
                            for (DynamicObject dynamicobject : yemCmCatchpolicyCg) {
                                //批复价格
                                BigDecimal yemPrices = dynamicobject.getBigDecimal("yem_prices");
                                //采购追补单行
                                DynamicObjectCollection yemIsPurchaseupSp = targetBillObj.getDynamicObjectCollection("yem_is_purchaseup_sp");
                                // The tax-inclusive amount is line quantity times the approved
                                // price. For example, quantity 5 at price 12 gives 60.
                                for (DynamicObject dynamicObject : yemIsPurchaseupSp) {
                                    //数量
                                    BigDecimal qty = dynamicObject.getBigDecimal("yem_qty");
                                    //修改含税单价
                                    dynamicObject.set("yem_priceandtax",yemPrices);
                                    //修改含税金额
                                    dynamicObject.set("yem_amountandtax",qty.multiply(yemPrices));
                                }
                            }
                            map.put("yem_purchasecatch",true);
                            // The edited target is stored through the platform save operation on
                            // the purchase catch-up entity.
                            OperationServiceHelper.executeOperate("save", "yem_is_purchasecatchup",
                                    new DynamicObject[]{targetBillObj});
                        }else{
                            // A successful push that returns no target objects is recorded as not
                            // generated.
                            map.put("yem_purchasecatch",false);
                        }
                    }else{
                        //false表示不可以生成采购追补单
                        map.put("yem_purchasecatch",false);
                    }
                }
            }
            // Appends one policy row to the purchase order per detail row, carrying that row's
            // price and amount, the header yem_isdown value and the push flag.
            for (DynamicObject dynamicObject : yemCmCatchpolicyCg) {
                //批复价格
                BigDecimal yemPrices = dynamicObject.getBigDecimal("yem_prices");
                //金额
                BigDecimal yemAmounts = dynamicObject.getBigDecimal("yem_amounts");
                //往采购订单行中给追补政策赋值
                DynamicObject addNew = dynamicObjectCollection.addNew();
                // Stores this bill's id as the row's policy reference.
                addNew.set("yem_catchpolic",id);
                addNew.set("yem_prices",yemPrices);
                addNew.set("yem_chaseamt",yemAmounts);
                Boolean yemIsdown = (Boolean)this.getModel().getValue("yem_isdown");
                addNew.set("yem_isdown",yemIsdown);
                // Null when the order had no inbound bills, because the map is filled only inside
                // the push loop.
                Boolean yemPurchasecatch = map.get("yem_purchasecatch");
                addNew.set("yem_purchasecatch",yemPurchasecatch);

                // The order is saved once per detail row, and each save includes every row added
                // so far.
                SaveServiceHelper.save(new DynamicObject[]{pmPurorderbill});
            }
        }
    }

    @NotNull
    private static PushArgs getPushArgs(long purinbillid) {
        // Builds push arguments from one purchase inbound bill to the purchase catch-up entity and
        // asks for a conversion report.
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("im_purinbill");
        args.setTargetEntityNumber("yem_is_purchasecatchup");
        args.setRuleId("");
        args.setBuildConvReport(true);
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        // The row is identified only by the bill id, so the whole source bill is selected.
        ListSelectedRow srcBillRows = new ListSelectedRow(purinbillid);
        selectedRows.add(srcBillRows);
        args.setSelectedRows(selectedRows);

        return args;
    }


    /**
     * 获取追补销售订单行，作为参数传给打开的表单
     * @return 表单自定义参数
     */
    private Map<String, Object> showInfoForm() {
        // The map holds at most one entry; with an empty sales entry, the opened form receives an
        // empty map.
        Map<String, Object> values = new HashMap<>(1);
        // The sales catch-up entry is read from the model and passed on under its own key.
        DynamicObjectCollection yemCmCatchpolicyXs = (DynamicObjectCollection)this.getModel().getValue("yem_cm_catchpolicy_xs");
        if(yemCmCatchpolicyXs.size() > 0){
            values.put("yem_cm_catchpolicy_xs",yemCmCatchpolicyXs);
        }
        return values;
    }

    /**
     * Handles the return from the modal. It rebuilds the sales entry and rewrites policy rows on
     * the referenced sales orders. It pushes their outbound bills, then saves this bill and
     * refreshes the view.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Fetched before the action check; this object is edited below and saved at the end.
        DynamicObject dynamicObjectONe = this.getModel().getDataEntity(true);
        if (KEY_INWARDINFO.equals(actionId)) {
            Object returnData = e.getReturnData();
            // Closing the modal without return data leaves the bill and the sales orders
            // unchanged.
            if(null != returnData){
                // The cast requires the returned object to be a HashMap whose "yem_entryentity"
                // value is an entry collection.
                HashMap<String,Object> values=(HashMap<String,Object>)returnData;
                //获取返回单据行
                DynamicObjectCollection yemEntryentity = (DynamicObjectCollection) values.get("yem_entryentity");
                //追补政策里的追补明细
                DynamicObjectCollection entryEntity = dynamicObjectONe.getDynamicObjectCollection("yem_cm_catchpolicy_cg");
                //追补政策里需要去追补的销售订单
                DynamicObjectCollection entryEntitys = dynamicObjectONe.getDynamicObjectCollection("yem_cm_catchpolicy_xs");
                //先清空追补销售订单
                entryEntitys.clear();
                //将返回的值赋值给追补政策里的追补销售订单
                for (DynamicObject dynamicObject : yemEntryentity) {
                    // Each returned row becomes one new sales row, copying the sale order number,
                    // contract and customer.
                    DynamicObject entryRow = entryEntitys.addNew();
                    String yemSaleorder = dynamicObject.getString("yem_saleorder");
                    String yemContract = dynamicObject.getString("yem_contract");
                    DynamicObject yemCustomerfield = dynamicObject.getDynamicObject("yem_customerfield");
                    entryRow.set("yem_saleorder",yemSaleorder);
                    entryRow.set("yem_contract",yemContract);
                    entryRow.set("yem_customerfield",yemCustomerfield);
                }
                this.getView().updateView("yem_cm_catchpolicy_cg");
                long id = (Long)this.getModel().getValue("id");
                // The whole sales-order pass below repeats once for each detail row, and within it
                // once for each sales row.
                for (DynamicObject dynamicObject: entryEntity) {
                    for (DynamicObject entity : entryEntitys) {
                        String yemSaleorder = entity.getString("yem_saleorder");
                        // Sales orders are matched by bill number, and every match is processed.
                        DynamicObject[] sm_salorder = BusinessDataServiceHelper.load(SMSALORDER
                                ,"id,billno,yem_catchpolicentry"
                                , new QFilter[]{new QFilter("billno","=",yemSaleorder)});
                        if(sm_salorder.length > 0){
                            //判断是不是同一个批复政策的单据，优先删除批复政策，以销售订单为基准
                            for (DynamicObject yem_saleorder : sm_salorder) {
                                // The order's policy entry is emptied and saved, which drops rows
                                // from any policy, not just this one, before rows are added again
                                // further down.
                                DynamicObjectCollection dynamicObjectCollection = yem_saleorder.getDynamicObjectCollection("yem_catchpolicentry");
                                //如果销售订单里已经有批复政策行了，先清空销售订单里面的批复政策
                                dynamicObjectCollection.clear();
                                if(dynamicObjectCollection.size() > 0){
                                    for (DynamicObject object : dynamicObjectCollection) {
                                        DynamicObject yemCatchpolic = object.getDynamicObject("yem_catchpolic");
                                        if(id == yemCatchpolic.getLong("id")){
                                            int seq = yemCatchpolic.getInt("seq");
                                            dynamicObjectCollection.remove(seq - 1);
                                        }
                                    }
                                }
                                SaveServiceHelper.save(sm_salorder);
                            }
                            // Re-reads the same data entity, so yemCmCatchpolicyXs holds the rows
                            // rebuilt from the returned data.
                            DynamicObject dataEntity = this.getModel().getDataEntity(true);
                            DynamicObjectCollection yemCmCatchpolicyXs = dataEntity.getDynamicObjectCollection("yem_cm_catchpolicy_xs");

                            //同一个销售订单只下推一次
                            Map<Long,String> judgmentMap = new HashMap<>();
                            // judgmentMap is created fresh for each sales row of the outer loops,
                            // so pushes are deduplicated only within one pass over
                            // yemCmCatchpolicyXs.
                            if(!yemCmCatchpolicyXs.isEmpty()){
                                for (DynamicObject yemCmCatchpolicyX : yemCmCatchpolicyXs) {
                                    String yemCmCatchpolicyXString = yemCmCatchpolicyX.getString("yem_saleorder");
                                    // Each sales row reloads its order by bill number, including
                                    // the current policy entry.
                                    DynamicObject yemSmSalorderExt = BusinessDataServiceHelper.loadSingle(SMSALORDER,
                                            "id,yem_catchpolicentry,yem_catchpolicentry.yem_catchpolic,yem_catchpolicentry.yem_prices,yem_catchpolicentry.yem_chaseamt",
                                            new QFilter[]{new QFilter("billno", "=", yemCmCatchpolicyXString)});
                                    if(null != yemSmSalorderExt){
                                        //明细行里的追补政策
                                        DynamicObjectCollection yemCatchpolicentry = yemSmSalorderExt.getDynamicObjectCollection("yem_catchpolicentry");
                                        //追补的明细表
                                        DynamicObjectCollection yemCmCatchpolicyCg = dataEntity.getDynamicObjectCollection("yem_cm_catchpolicy_cg");
                                        if(!yemCmCatchpolicyCg.isEmpty()){
                                            for (DynamicObject dynamicObjects : yemCmCatchpolicyCg) {
                                                // An empty policy entry gets one row with this
                                                // bill's id and the current detail row's price and
                                                // amount. It is saved at once, so the next detail
                                                // row finds the entry non-empty.
                                                if(yemCatchpolicentry.isEmpty()){
                                                    DynamicObject addNew = yemCatchpolicentry.addNew();
                                                    addNew.set("yem_catchpolic",id);
                                                    addNew.set("yem_prices",dynamicObjects.getBigDecimal("yem_prices"));
                                                    addNew.set("yem_chaseamt",dynamicObjects.getBigDecimal("yem_amounts"));
                                                    SaveServiceHelper.save(new DynamicObject[]{yemSmSalorderExt});
                                                }else{
                                                    // Collects existing policy rows whose reference has
                                                    // this bill's id. A new row is added only when none
                                                    // is found, and the order is saved either way.
                                                    List<DynamicObject> list = new ArrayList<>();
                                                    for (DynamicObject object : yemCatchpolicentry) {
                                                        DynamicObject dynamicObject1 = object.getDynamicObject("yem_catchpolic");
                                                        if(null != dynamicObject1){
                                                            if(dynamicObject1.getLong("id") == id){
                                                                list.add(dynamicObject1);
                                                            }
                                                        }
                                                    }
                                                    if(list.isEmpty()){
                                                        DynamicObject addNew = yemCatchpolicentry.addNew();
                                                        addNew.set("yem_catchpolic",id);
                                                        addNew.set("yem_prices",dynamicObjects.getBigDecimal("yem_prices"));
                                                        addNew.set("yem_chaseamt",dynamicObjects.getBigDecimal("yem_amounts"));
                                                    }
                                                    SaveServiceHelper.save(new DynamicObject[]{yemSmSalorderExt});
                                                }
                                            }
                                        }else{
                                            // With no detail rows, the order gets a bare policy
                                            // row holding only this bill's id.
                                            DynamicObject addNew = yemCatchpolicentry.addNew();
                                            addNew.set("yem_catchpolic",dataEntity.getLong("id"));
                                            SaveServiceHelper.save(new DynamicObject[]{yemSmSalorderExt});
                                        }
                                    }
                                    // Outbound-bill pushing runs once per sales order id within a
                                    // pass, tracked through judgmentMap.
                                    if(null != yemSmSalorderExt){
                                        long aLong = yemSmSalorderExt.getLong("id");
                                        if(!judgmentMap.containsKey(aLong)){
                                            judgmentMap.put(aLong, "1");
                                            //查询销售出库单，未生成销售追补单的下推并保存
                                            DynamicObject[] im_saloutbill = BusinessDataServiceHelper.load("im_saloutbill", "id,billno",
                                                    new QFilter[]{new QFilter("yem_corebillid", "=", aLong)});
                                            if(im_saloutbill.length > 0){
                                                for (DynamicObject object : im_saloutbill) {
                                                    //判断一下有没有生成过销售追补单
                                                    long saloutbillid = object.getLong("id");
                                                    //销售追补单
                                                    DynamicObject[] yemIsPurchasecatchup = BusinessDataServiceHelper.load("yem_is_salesrecovery", "id,billno,yem_corebillid",
                                                            new QFilter[]{new QFilter("yem_corebillid", "=", saloutbillid)});
                                                    // Skips outbound bills that a sales catch-up bill
                                                    // already references through yem_corebillid. The
                                                    // rest go through the push-and-save operation one
                                                    // bill at a time.
                                                    if(yemIsPurchasecatchup.length == 0){
                                                        OperationServiceHelper.executeOperate("pushandsave", "im_saloutbill",
                                                                new DynamicObject[]{object});
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Persists this bill with its rebuilt sales entry, then refreshes the view so it
                // shows the stored state.
                SaveServiceHelper.save(new DynamicObject[]{dynamicObjectONe});
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
