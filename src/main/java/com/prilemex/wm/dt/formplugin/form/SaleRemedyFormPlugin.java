/*
 * Fills a sales bill's catch-policy entry from its source purchase order, keeps that entry's
 * amounts in step with quantities, and mirrors the bill onto catch-policy records. Editing
 * yem_combo rebuilds the entry through pricingAssignment, editing qty recomputes amounts through
 * quantityChange, and loading the form rebuilds it through pricingAssignTwo without saving. Every
 * rebuilt row's yem_chaseamt is the sum of qty over all billentry rows times that row's
 * yem_prices. After a successful save, submit or delete, afterDoOperation adds, refreshes or
 * removes rows keyed by bill number in the yem_cm_catchpolicy_xs entry of each policy the bill
 * references.
 */
package com.prilemex.wm.dt.formplugin.form;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 销售补差
 **/
public class SaleRemedyFormPlugin  extends AbstractBillPlugIn {
    /**
     * Key of the catch-policy entry on this bill; the same key names the entry on the purchase
     * order that rows are copied from.
     */
    private final String YEMCATCHPOLICENTRY = "yem_catchpolicentry";

    /**
     * Only changes to yem_combo and qty trigger work; every other field change just runs the base
     * handler.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.equals("yem_combo")) {
            pricingAssignment();
        }else if (name.equals("qty")) {
            quantityChange();
        }

    }
    /**
     * Recomputes yem_chaseamt on the existing policy rows without adding or removing any. For
     * example, bill rows with qty 2 and 3 and a policy row priced 1.5 give 5 × 1.5 = 7.5. Nothing
     * happens if either entry is empty.
     */
    private void quantityChange() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
        DynamicObjectCollection salesCatchpolicentry = dataEntity.getDynamicObjectCollection(YEMCATCHPOLICENTRY);
        if (!billentry.isEmpty() && !salesCatchpolicentry.isEmpty()){
            BigDecimal weightSummary = BigDecimal.ZERO;
            for (DynamicObject dynamicObject : billentry) {
                weightSummary = weightSummary.add(dynamicObject.getBigDecimal("qty"));
            }
            for (DynamicObject salesCatchpoli : salesCatchpolicentry) {
                salesCatchpoli.set("yem_chaseamt", weightSummary.multiply(salesCatchpoli.getBigDecimal("yem_prices")));
            }
            // Writes the whole bill to the database on every qty edit, before the user saves, then
            // redraws only the policy grid.
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            getView().updateView("yem_catchpolicentry");
        }
    }
    /**
     * Rebuilds the policy entry from scratch. Rows are copied only when yem_combo and yem_version
     * are both "1", the bill has rows, and the first row's source is a pm_purorderbill with a
     * nonzero id.
     */
    private void pricingAssignment() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection salesCatchpolicentry = dataEntity.getDynamicObjectCollection(YEMCATCHPOLICENTRY);
        // Clearing first keeps rows from a previous selection from surviving. If yem_combo is "1"
        // but a later check fails, the entry stays cleared in memory but is neither saved nor
        // redrawn.
        salesCatchpolicentry.clear();
        String yemCombo = (String) this.getModel().getValue("yem_combo");
        String yemVersion =  dataEntity.getString("yem_version");

        DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
        BigDecimal weightSummary =BigDecimal.ZERO;
        if (StringUtils.equals(yemCombo,"1")){
            if (StringUtils.equals(yemVersion,"1")){
                if (!billentry.isEmpty()){
                    for (DynamicObject dynamicObject : billentry) {
                        weightSummary = weightSummary.add(dynamicObject.getBigDecimal("qty"));
                    }
                    // Only the first bill row is consulted for the source bill, so rows drawn from
                    // other purchase orders are not considered.
                    DynamicObject dynamicObject = billentry.get(0);
                    String srcbillentity = dynamicObject.getString("srcbillentity");
                    // The boxed Long is unboxed in the comparison with 0 below.
                    Long   srcbillid = dynamicObject.getLong("srcbillid");
                    if (!StringUtils.isEmpty(srcbillentity) && StringUtils.equals(srcbillentity,"pm_purorderbill")){
                        if (srcbillid!=0){
                           QFilter qFilter = new QFilter("id", "=", srcbillid);
                            // Loads only the policy-entry fields needed for copying, not the whole
                            // purchase order.
                            DynamicObject pmPurorderbill = BusinessDataServiceHelper.loadSingle("pm_purorderbill",
                                    "yem_catchpolicentry,yem_catchpolicentry.yem_catchpolic,yem_catchpolicentry.yem_isdown,yem_catchpolicentry.yem_prices", new QFilter[]{qFilter});
                            if (null != pmPurorderbill ){
                                DynamicObjectCollection yemCatchpolicentry = pmPurorderbill.getDynamicObjectCollection("yem_catchpolicentry");
                                if (!yemCatchpolicentry.isEmpty()){
                                    List<DynamicObject> recoveryList = new ArrayList<>();
                                    for (DynamicObject object : yemCatchpolicentry) {
                                        // Only purchase-order rows flagged yem_isdown are carried
                                        // over; unflagged rows are dropped.
                                        if (object.getBoolean("yem_isdown")){
                                           recoveryList.add(object);
                                        }
                                    }
                                    if (!recoveryList.isEmpty()){
                                        for (DynamicObject object : recoveryList) {
                                            DynamicObject addNew = salesCatchpolicentry.addNew();
                                            addNew.set("yem_catchpolic",object.getDynamicObject("yem_catchpolic"));
                                            addNew.set("yem_isdown",object.getBoolean("yem_isdown"));
                                            addNew.set("yem_prices",object.getBigDecimal("yem_prices"));
                                            // The amount uses the total quantity of all bill rows,
                                            // e.g. a total of 10 at price 0.8 gives 8.0.
                                            addNew.set("yem_chaseamt",weightSummary.multiply(object.getBigDecimal("yem_prices")));
                                        }
                                        // Saving and redrawing happen only when at least one
                                        // flagged row was copied.
                                        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                                        getView().updateView("yem_catchpolicentry");
                                    }
                                }
                            }
                        }

                    }

                }

            }

        }else {
            // Reached when yem_combo is anything but "1". The entry was already cleared above;
            // saving here makes the removal persist in the database.
            salesCatchpolicentry.clear();
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            getView().updateView("yem_catchpolicentry");
        }


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        pricingAssignTwo();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Does nothing when the operation produced no result or failed, so policy records change
        // only after a successful operation.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()){
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String billno = dataEntity.getString("billno");
        // For each policy referenced in the entry, the policy record is loaded. Its sales rows
        // matching this bill number get the bill's contract number and customer, and the policy is
        // saved.
        if (StringUtils.equals(operateKey,"save") || StringUtils.equals(operateKey,"submit")){
            DynamicObjectCollection yemCatchpolicentry = dataEntity.getDynamicObjectCollection("yem_catchpolicentry");
            if (!yemCatchpolicentry.isEmpty()){
                for (DynamicObject dynamicObject : yemCatchpolicentry) {
                    DynamicObject yemCatchpolic = dynamicObject.getDynamicObject("yem_catchpolic");
                    long yemCatchpolicId = yemCatchpolic.getLong("id");
                    QFilter qFilter = new QFilter("id", "=", yemCatchpolicId);
                    DynamicObject yemCmCatchpolicy = BusinessDataServiceHelper.loadSingle("yem_cm_catchpolicy",
                            "yem_cm_catchpolicy_xs,yem_cm_catchpolicy_xs.yem_saleorder,yem_cm_catchpolicy_xs.yem_contract,yem_cm_catchpolicy_xs.yem_customerfield", new QFilter[]{qFilter});
                    // Collects the matching rows only to decide afterwards whether a new row is
                    // needed.
                    List<DynamicObject> testDataList = new ArrayList<>();
                    if (null != yemCmCatchpolicy ){
                        DynamicObjectCollection yemCmCatchpolicyXs = yemCmCatchpolicy.getDynamicObjectCollection("yem_cm_catchpolicy_xs");
                        if (!yemCmCatchpolicyXs .isEmpty()){
                            for (DynamicObject yemCmCatchpolicyX : yemCmCatchpolicyXs) {
                                // Compares from the stored value's side, so billno itself may be
                                // null without failing here.
                                if (yemCmCatchpolicyX.getString("yem_saleorder").equals(billno)){
                                    yemCmCatchpolicyX.set("yem_contract",dataEntity.getString("yem_contractno"));
                                    yemCmCatchpolicyX.set("yem_customerfield",dataEntity.getDynamicObject("yem_customer"));
                                    testDataList.add(yemCmCatchpolicyX);
                                }
                            }
                        }
                        // Appends a row only when none matched. This keeps repeated saves of the
                        // same bill from creating duplicate rows.
                        if (testDataList.isEmpty()){
                            DynamicObject addNew = yemCmCatchpolicyXs.addNew();
                            addNew.set("yem_saleorder",billno);
                            addNew.set("yem_contract",dataEntity.getString("yem_contractno"));
                            addNew.set("yem_customerfield",dataEntity.getDynamicObject("yem_customer"));
                        }
                        SaveServiceHelper.save(new DynamicObject[]{yemCmCatchpolicy});
                    }
                }
            }
        }
        // On delete, strips this bill's rows from every policy it referenced. The model still
        // holds the entry after deletion, so it can be read here.
        if (StringUtils.equals(operateKey,"delete")){
            DynamicObjectCollection yemCatchpolicentry = dataEntity.getDynamicObjectCollection("yem_catchpolicentry");
            if (!yemCatchpolicentry.isEmpty()){
                for (DynamicObject dynamicObject : yemCatchpolicentry) {
                    DynamicObject yemCatchpolic = dynamicObject.getDynamicObject("yem_catchpolic");
                    long yemCatchpolicId = yemCatchpolic.getLong("id");
                    QFilter qFilter = new QFilter("id", "=", yemCatchpolicId);
                    DynamicObject yemCmCatchpolicy = BusinessDataServiceHelper.loadSingle("yem_cm_catchpolicy",
                            "yem_cm_catchpolicy_xs,yem_cm_catchpolicy_xs.yem_saleorder,yem_cm_catchpolicy_xs.yem_contract,yem_cm_catchpolicy_xs.yem_customerfield", new QFilter[]{qFilter});
                    if (null != yemCmCatchpolicy ){
                        DynamicObjectCollection yemCmCatchpolicyXs = yemCmCatchpolicy.getDynamicObjectCollection("yem_cm_catchpolicy_xs");
                        if (!yemCmCatchpolicyXs .isEmpty()){
                            // Matches are gathered first and removed afterwards, because removing
                            // them during the for-each over the same collection would change it
                            // while it is being iterated.
                            List<DynamicObject> toBeDeletedList = new ArrayList<>();
                            //要删除的集合
                            for (DynamicObject yemCmCatchpolicyX : yemCmCatchpolicyXs) {
                                if (yemCmCatchpolicyX.getString("yem_saleorder").equals(billno)){
                                    toBeDeletedList.add(yemCmCatchpolicyX);
                                }
                            }
                            if (!toBeDeletedList.isEmpty()){
                                for (DynamicObject toBeDeletedOne : toBeDeletedList) {
                                    // Removes every row carrying this bill number, not just the
                                    // first one.
                                    yemCmCatchpolicyXs.remove(toBeDeletedOne);

                                }
                            }
                            // The policy is saved even when no row matched. Policies whose sales
                            // entry is empty are not saved.
                            SaveServiceHelper.save(new DynamicObject[]{yemCmCatchpolicy});
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the same rules as pricingAssignment's copying branch but never saves, so the rebuilt
     * rows stay in memory until the user saves. When yem_combo is not "1", the entry is cleared
     * without a redraw.
     */
    private void pricingAssignTwo() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection salesCatchpolicentry = dataEntity.getDynamicObjectCollection(YEMCATCHPOLICENTRY);
        salesCatchpolicentry.clear();
        String yemCombo = (String) this.getModel().getValue("yem_combo");
        String yemVersion =  dataEntity.getString("yem_version");
        DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
        BigDecimal weightSummary =BigDecimal.ZERO;
        if (StringUtils.equals(yemCombo,"1")){
            if (StringUtils.equals(yemVersion,"1")){
                if (!billentry.isEmpty()){
                    for (DynamicObject dynamicObject : billentry) {
                        weightSummary = weightSummary.add(dynamicObject.getBigDecimal("qty"));
                    }
                    DynamicObject dynamicObject = billentry.get(0);
                    String srcbillentity = dynamicObject.getString("srcbillentity");
                    Long   srcbillid = dynamicObject.getLong("srcbillid");
                    if (!StringUtils.isEmpty(srcbillentity) && StringUtils.equals(srcbillentity,"pm_purorderbill")){
                        if (srcbillid!=0){
                           QFilter qFilter = new QFilter("id", "=", srcbillid);
                            DynamicObject pmPurorderbill = BusinessDataServiceHelper.loadSingle("pm_purorderbill",
                                    "yem_catchpolicentry,yem_catchpolicentry.yem_catchpolic,yem_catchpolicentry.yem_isdown,yem_catchpolicentry.yem_prices", new QFilter[]{qFilter});
                            if (null != pmPurorderbill ){
                                DynamicObjectCollection yemCatchpolicentry = pmPurorderbill.getDynamicObjectCollection("yem_catchpolicentry");
                                if (!yemCatchpolicentry.isEmpty()){
                                    List<DynamicObject> recoveryList = new ArrayList<>();
                                    for (DynamicObject object : yemCatchpolicentry) {
                                        if (object.getBoolean("yem_isdown")){
                                           recoveryList.add(object);
                                        }
                                    }
                                    if (!recoveryList.isEmpty()){
                                        // Index-based loop with the same effect as the for-each in
                                        // pricingAssignment: one new entry row per flagged
                                        // purchase-order row, in the same order.
                                        for (int i = 0; i < recoveryList.size(); i++) {
                                            DynamicObject addNew = salesCatchpolicentry.addNew();
                                            addNew.set("yem_catchpolic",recoveryList.get(i).getDynamicObject("yem_catchpolic"));
                                            addNew.set("yem_isdown",recoveryList.get(i).getBoolean("yem_isdown"));
                                            addNew.set("yem_prices",recoveryList.get(i).getBigDecimal("yem_prices"));
                                            addNew.set("yem_chaseamt",weightSummary.multiply(recoveryList.get(i).getBigDecimal("yem_prices")));
                                        }
                                        // Redraws only when rows were added; otherwise the grid is
                                        // not refreshed after the clear.
                                        getView().updateView(YEMCATCHPOLICENTRY);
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
