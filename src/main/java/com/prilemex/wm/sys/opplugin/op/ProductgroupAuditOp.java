/*
 * After an audit commits, each audited record's yem_corebillid is used to load a purchase order
 * together with its yem_catchpolicentry rows. For each row whose yem_purchasecatch flag is off,
 * the audited record's id is pushed from im_purinbill to yem_is_purchasecatchup. If the push
 * succeeds, the first generated bill gets that row's yem_prices on every yem_is_purchaseup_sp
 * line, with the amount recomputed, and is then saved. Other operation keys do nothing.
 */
package com.prilemex.wm.sys.opplugin.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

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
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ProductgroupAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only audit has a case, so any other key passes through.
        switch (operationKey) {
            // 审核操作
            case "audit":
                submitAction(e);
                break;
        }
    }

    private void submitAction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Ids are read as long; if no purchase order has that id, the record is skipped with
            // no message.
            long yemCorebillid = dataEntity.getLong("yem_corebillid");
            long id = dataEntity.getLong("id");
            // 获取单据数据包
            DynamicObject pmPurorderbill = BusinessDataServiceHelper.loadSingle(
                    "pm_purorderbill",
                    "id,billno,yem_catchpolicentry,yem_catchpolicentry.yem_purchasecatch,yem_catchpolicentry.yem_prices",
                    new QFilter[]{new QFilter("id", "=", yemCorebillid)});
            if (pmPurorderbill != null) {
                DynamicObjectCollection yemCatchpolicentry = pmPurorderbill.getDynamicObjectCollection("yem_catchpolicentry");
                for (DynamicObject dynamicObject : yemCatchpolicentry) {
                    boolean yemPurchasecatch = dynamicObject.getBoolean("yem_purchasecatch");
                    // Each unflagged row triggers its own push and save, so three such rows
                    // produce three target bills from the same source id.
                    if (!yemPurchasecatch) {
                        BigDecimal yemPrices = dynamicObject.getBigDecimal("yem_prices");
                        PushArgs args = new PushArgs();
                        // 来源单据-采购入库单
                        args.setSourceEntityNumber("im_purinbill");
                        // 目标单据
                        args.setTargetEntityNumber("yem_is_purchasecatchup");
                        // 转换规则
                        args.setRuleId("");
                        // 构建转化报告
                        args.setBuildConvReport(true);
                        List<ListSelectedRow> selectedRows = new ArrayList<>();
                        // 来源单据单据id 这里的id是单据头id，分录id需要去下推接口查询参数说明自行查询
                        ListSelectedRow srcBillRows = new ListSelectedRow(id);
                        // Only the header id is selected, so the push works on the whole source
                        // bill and not on chosen entry rows.
                        selectedRows.add(srcBillRows);
                        args.setSelectedRows(selectedRows);
                        // A failed push is ignored: nothing is saved and no message is added.
                        ConvertOperationResult pushResult = ConvertServiceHelper.push(args);
                        // 下推成功后处理目标单
                        if (pushResult.isSuccess()) {
                            // 通过结果生成下推后未保存的目标单数据包
                            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("yem_is_purchasecatchup");
                            // The provider fills referenced data into the unsaved target objects
                            // through BusinessDataReader.loadRefence, so base data fields on the
                            // new bill are populated before saving.
                            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                                @Override
                                public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                                    BusinessDataReader.loadRefence(objs, dType);
                                }
                            }, targetMainType);
                            // Only the first target bill is priced and saved with the save
                            // operation; any further bills from the same push are dropped.
                            if (targetBillObjs.size() > 0) {
                                DynamicObject targetBillObj = targetBillObjs.get(0);
                                DynamicObjectCollection yemIsPurchaseupSp = targetBillObj.getDynamicObjectCollection("yem_is_purchaseup_sp");
                                for (DynamicObject yem_is_purchaseup_sp : yemIsPurchaseupSp) {
                                    BigDecimal qty = yem_is_purchaseup_sp.getBigDecimal("yem_qty");
                                    yem_is_purchaseup_sp.set("yem_priceandtax", yemPrices);
                                    // The amount is qty × price, e.g. qty 10.00 and price 2.5
                                    // gives 25.000, because the BigDecimal multiply scale is the
                                    // sum of both scales.
                                    yem_is_purchaseup_sp.set("yem_amountandtax", qty.multiply(yemPrices));
                                }
                                // 目标单据调用保存操作
                                OperationServiceHelper.executeOperate("save", "yem_is_purchasecatchup", new DynamicObject[]{targetBillObj});
                            }
                        }
                    }
                }
            }
        }
    }
}
