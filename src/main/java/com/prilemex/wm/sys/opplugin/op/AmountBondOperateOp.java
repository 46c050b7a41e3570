/*
 * Runs after an operation's transaction on supported bills and passes each bill's source or core
 * contract key and number to the matching AmountUtil deduction routine. The entry point reloads
 * each bill, may swap its entity name for NewVersionHelper's require key, and dispatches on that
 * name to one private handler per bill type. Arrival, storage-transfer, delivery-notice and
 * purchase-receipt handlers call the same routine on audit and on unsubmit or unaudit, but on
 * rollback they also zero the bill's bond fields and save it. Business adjustments pick the
 * routine per entry row, while the financial and export-present bills ignore the operation key.
 */
package com.prilemex.wm.sys.opplugin.op;

import com.prilemex.wm.sys.utils.AmountUtil;
import com.prilemex.wm.sys.utils.NewVersionHelper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据审核、反审核额度操作
 */
public class AmountBondOperateOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            String name = dataEntity.getDataEntityType().getName();
            // Reloads the bill by id and entity name so the handlers read stored field values
            // rather than only those loaded for the operation.
            dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), name);
            NewVersionHelper helper = new NewVersionHelper(name);
            // From here on the remapped name is used both for dispatch and for any later reload
            // inside the handlers, so a renamed entity still reaches its handler.
            if (helper.isChanged())
                name = helper.getRequireKey();
            // Names not matched below are skipped without any call.
            if ("yem_is_arrivaldetailbill".equals(name)) {
                arrivalOrder(dataEntity, e, name);
            } else if ("yem_business_adjust".equals(name)) {
                businessAdjustBill(dataEntity, e, name);
            } else if ("yem_es_exportpresent".equals(name)) {
                exportPresentBill(dataEntity, e, name);
            } else if ("im_purreceivebill".equals(name)) {
                purinbillBill(dataEntity, e, name);
            } else if ("sm_delivernotice".equals(name)) {
                saloutbillBill(dataEntity, e, name);
            } else if ("ar_finarbill".equals(name)) {
                // The entry key and field names are passed in rather than fixed inside finarBill.
                finarBill(dataEntity, "entry", "e_corebilltype", "e_corebillno");
            } else if ("ap_finapbill".equals(name)) {
                finapBill(dataEntity);
            }else if ("yem_es_storagetrans".equals(name)) {
                storagetransBill(dataEntity, e,name);
            }
        }
    }

    /**
     * On audit only the deduction is run; on unsubmit or unaudit the bill is reloaded, the same
     * deduction runs, then yem_bondearn and yem_bondfinal are set to zero and saved. Any other
     * operation key does nothing.
     */
    private void storagetransBill(DynamicObject dataEntity, AfterOperationArgs e, String name){
        switch (e.getOperationKey()) {
            case "audit":
                AmountUtil.deductionExport(dataEntity.getString("yem_sourcebillkey"),dataEntity.getString("yem_sourcebillno"));
                break;
            case "unsubmit":
            case "unaudit":
                // Reload again because the caller's copy may not reflect what the rolled-back
                // operation stored.
                dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), name);
                AmountUtil.deductionExport(dataEntity.getString("yem_sourcebillkey"),dataEntity.getString("yem_sourcebillno"));
                dataEntity.set("yem_bondearn", BigDecimal.ZERO);
                dataEntity.set("yem_bondfinal", BigDecimal.ZERO);
                // Save is needed because the zeroed bond fields exist only on the in-memory object
                // until now.
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                break;
            default:
                break;
        }
    }

    /**
     * Runs on every operation key registered for this plugin.
     */
    private void finapBill(DynamicObject dataEntity){
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("detailentry");
        String billKey = "",billno = "";
        // Only the last detail row's values survive the loop: rows with corebillno P1 then P2 pass
        // P2. An empty entry passes two empty strings.
        for (DynamicObject row : entry) {
            billKey = row.getString("corebilltype");
            billno = row.getString("corebillno");
        }
        AmountUtil.deductionPurchase(billKey,billno);
    }

    private void finarBill(DynamicObject dataEntity, String entryKey,String e_corebilltype,String e_corebillno){
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(entryKey);
        String billKey = "",billno = "";
        // Same last-row rule as finapBill: rows with e_corebillno S1, S2, S3 pass S3.
        for (DynamicObject row : entry) {
            billKey = row.getString(e_corebilltype);
            billno = row.getString(e_corebillno);
        }
        AmountUtil.deductionSale(billKey,billno);

    }
    /**
     * Same audit and rollback pattern as storagetransBill, but the contract is sent to
     * deductionSale.
     */
    private void saloutbillBill(DynamicObject dataEntity, AfterOperationArgs e, String name){
        switch (e.getOperationKey()) {
            case "audit":
                AmountUtil.deductionSale(dataEntity.getString("yem_sourcebillkey"),dataEntity.getString("yem_sourcebillno"));
                break;
            case "unsubmit":
            case "unaudit":
                dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), name);
                AmountUtil.deductionSale(dataEntity.getString("yem_sourcebillkey"),dataEntity.getString("yem_sourcebillno"));
                dataEntity.set("yem_bondearn", BigDecimal.ZERO);
                dataEntity.set("yem_bondfinal", BigDecimal.ZERO);
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                break;
            default:
                break;
        }
    }

    /**
     * Reads the number from yem_sourcebill rather than yem_sourcebillno, and on rollback clears
     * only yem_bondfinal before saving.
     */
    private void purinbillBill(DynamicObject dataEntity, AfterOperationArgs e, String name){
        switch (e.getOperationKey()) {
            case "audit":
                AmountUtil.deductionPurchase(dataEntity.getString("yem_sourcebillkey"),dataEntity.getString("yem_sourcebill"));
                break;
            case "unsubmit":
            case "unaudit":
                dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), name);
                AmountUtil.deductionPurchase(dataEntity.getString("yem_sourcebillkey"),dataEntity.getString("yem_sourcebill"));
                dataEntity.set("yem_bondfinal", BigDecimal.ZERO);
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                break;
            default:
                break;
        }
    }

    /**
     * Runs for any operation key, with no reload and no field reset.
     */
    private void exportPresentBill(DynamicObject dataEntity, AfterOperationArgs e, String name){
        AmountUtil.deductionExport(dataEntity.getString("yem_corebillkey"),dataEntity.getString("yem_corebillno"));
    }

    /**
     * Audit and unaudit take the same path; each adjustment row triggers at most one deduction
     * call, chosen by the header type yem_adjusttype_b1, the row type yem_adjusttype1 and whether
     * yem_batchnumout is set.
     */
    public void businessAdjustBill(DynamicObject dataEntity, AfterOperationArgs e, String name) {
        // 重新加载
        dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), name);
        switch (e.getOperationKey()) {
            case "audit":
            case "unaudit":
                String yem_adjusttype_b1 = dataEntity.getString("yem_adjusttype_b1");
                DynamicObjectCollection business_adjust = dataEntity.getDynamicObjectCollection("yem_business_adjust_d");
                for (DynamicObject adjust : business_adjust) {
                    String yem_adjusttype1 = adjust.getString("yem_adjusttype1");
                    DynamicObject yem_batchnumout = adjust.getDynamicObject("yem_batchnumout");
                    // Purchase-side pairs are header 2 with row A or B, header 4 with A, and
                    // header 3 with B.
                    Boolean isBond = (("2".equals(yem_adjusttype_b1) && "A".equals(yem_adjusttype1))
                            || "2".equals(yem_adjusttype_b1) && "B".equals(yem_adjusttype1)
                            || "4".equals(yem_adjusttype_b1) && "A".equals(yem_adjusttype1)
                            || "3".equals(yem_adjusttype_b1) && "B".equals(yem_adjusttype1));

                    // Example: header 3, row B, no outbound batch: yem_batchnums is reloaded and
                    // its yem_batchtype picks the import or purchase routine, with yem_contract as
                    // the number.
                    if (isBond && yem_batchnumout == null) {
                        DynamicObject yem_batchnums = adjust.getDynamicObject("yem_batchnums");
                        yem_batchnums = BusinessDataServiceHelper.loadSingleFromCache(yem_batchnums.getLong("id"), yem_batchnums.getDataEntityType().getName());
                        String batchKey = yem_batchnums.getString("yem_batchtype");
                        // A batch type other than these two makes no call.
                        if ("yem_is_impcontract".equals(batchKey)) {
                            AmountUtil.deductionImport(batchKey, yem_batchnums.getString("yem_contract"));
                        } else if ("pm_purorderbill".equals(batchKey)) {
                            AmountUtil.deductionPurchase(batchKey, yem_batchnums.getString("yem_contract"));
                        }
                    }

                    // Sale-side pairs are header 1 with row A or B, header 3 with A, and header 4
                    // with B; none of these pairs overlaps the purchase-side set, so a row never
                    // qualifies for both.
                    Boolean isSaleBond = ("1".equals(yem_adjusttype_b1) && "A".equals(yem_adjusttype1))
                            || "1".equals(yem_adjusttype_b1) && "B".equals(yem_adjusttype1)
                            || "3".equals(yem_adjusttype_b1) && "A".equals(yem_adjusttype1)
                            || "4".equals(yem_adjusttype_b1) && "B".equals(yem_adjusttype1);

                    // Only rows that carry an outbound batch are handled here; it is reloaded so
                    // yem_batchtype and yem_contract are read from stored data.
                    if (isSaleBond && yem_batchnumout != null) {
                        yem_batchnumout = BusinessDataServiceHelper.loadSingleFromCache(yem_batchnumout.getLong("id"), yem_batchnumout.getDataEntityType().getName());
                        String batchKey = yem_batchnumout.getString("yem_batchtype");
                        if ("yem_es_salecontract".equals(batchKey)) {
                            AmountUtil.deductionExport(batchKey, yem_batchnumout.getString("yem_contract"));
                        } else if ("sm_salorder".equals(batchKey)) {
                            AmountUtil.deductionSale(batchKey, yem_batchnumout.getString("yem_contract"));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same audit and rollback pattern as storagetransBill, but it uses the core bill key and
     * number and deductionImport.
     */
    private void arrivalOrder(DynamicObject dataEntity, AfterOperationArgs e, String name) {
        switch (e.getOperationKey()) {
            case "audit":
                AmountUtil.deductionImport(dataEntity.getString("yem_corebillkey"),dataEntity.getString("yem_corebillno"));
                break;
            case "unsubmit":
            case "unaudit":
                dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), name);
                AmountUtil.deductionImport(dataEntity.getString("yem_corebillkey"),dataEntity.getString("yem_corebillno"));
                dataEntity.set("yem_bondearn", BigDecimal.ZERO);
                dataEntity.set("yem_bondfinal", BigDecimal.ZERO);
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                break;
            default:
                break;
        }
    }

}
