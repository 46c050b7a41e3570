/*
 * Registers a validator that, on submit, checks each storage-transport row's quantity against its
 * upstream export contract. The quantity must not be below the row's outbound quantity, and must
 * not be above the contract quantity scaled by the contract's overflow rate. The contract is
 * loaded by the row's yem_cobillid for every row, so rows pointing to different contracts are each
 * checked against their own. The pairing is by position: row n of this bill is compared only with
 * entry n of the contract.
 */
package com.prilemex.wm.es.opplugin.op;

import com.prilemex.wm.utils.DynamicObjectUtil;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 
描述：储运托单表单插件
 */

public class StoragetransOp extends AbstractOperationServicePlugIn {
	@Override // 添加校验器
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
            // 自定义校验方法
			@Override
			public void validate() {
				// 获取表单数据包
				ExtendedDataEntity[] bills = this.getDataEntities();
                // 获取操作标识
                String key = this.getOperateKey();

                // 循环表单数据包
                for (int i = 0; i < bills.length; i++) {
                    // 获取数据包中的每个子单
                    ExtendedDataEntity bill = bills[i];
                    // Only the "submit" key has a case; other operation keys produce no messages.
                    switch (key) {
                        // 提交
                        case "submit":
                            BigDecimal yemQty = BigDecimal.ZERO;// 下游变更数量
                            BigDecimal yemDecisionqty = BigDecimal.ZERO;// 下游已出库数量
                            long yemCobillid = 0;// 上游出口合同id
                            BigDecimal yemMuch = BigDecimal.ZERO;// 上游出口合同溢短率
                            BigDecimal yemQtys = BigDecimal.ZERO;// 上游出口合同数量
                            BigDecimal multiply = BigDecimal.ZERO;// 上游出口合同数量*溢短率
                            int indexOf = 0;
                            // 获取子单中data数据
                            DynamicObject dataEntity = bill.getDataEntity();
                            // 获取当前详情单据数据中的分录
                            DynamicObjectCollection yemMaterialentry = dataEntity
                                    .getDynamicObjectCollection("yem_materialentry");

                            // 循环分录获取详细字段的值
                            for (DynamicObject dynamicObject : yemMaterialentry) {
                                // The 1-based position serves both as the row number in the
                                // message and as the key for pairing with the contract entry.
                                indexOf = yemMaterialentry.indexOf(dynamicObject);
                                indexOf++;
                                yemQty = dynamicObject.getBigDecimal("yem_qty");// 下游变更数量
                                // The outbound quantity is the lower bound for the new quantity.
                                yemDecisionqty = dynamicObject.getBigDecimal("yem_decisionqty");// 下游已出库数量
                                // The contract id is read for each row, so one bill may draw on
                                // several contracts.
                                yemCobillid = dynamicObject.getLong("yem_cobillid");// 上游出口合同id

                                // 获取上游出口合同表的数据
                                String selectfields = DynamicObjectUtil.getSelectfields("yem_es_salecontract", false); // 表头selectfields
                                // The select string includes yem_materialentry fields so the
                                // contract's entries come back with the header.
                                String entrySelectfields = DynamicObjectUtil.getEntrySelectfields(selectfields,
                                        "yem_es_salecontract", "yem_materialentry", false);// 表体selectfields
                                // If no contract has this id, load returns nothing and the row is
                                // not checked.
                                QFilter qFilter = new QFilter("id", "=", yemCobillid);

                                // 获取加载数据包中的上游出口合同数据
                                DynamicObject[] load = BusinessDataServiceHelper.load("yem_es_salecontract",
                                        entrySelectfields, qFilter.toArray());
                                // The id filter can match at most one contract, so this loop runs
                                // once or not at all.
                                for (DynamicObject dynamicObjects : load) {
                                    // 获取溢短率
                                    yemMuch = dynamicObjects.getBigDecimal("yem_much");
                                    DynamicObjectCollection yemMaterialentrys = dynamicObjects
                                            .getDynamicObjectCollection("yem_materialentry");// 上游出口合同数据包

                                    // 循环出上游数量
                                    for (DynamicObject materialentry : yemMaterialentrys) {
                                        // If the contract has fewer entries than this bill, the
                                        // later rows of this bill have no partner and are not
                                        // checked.
                                        int indexOf3 = yemMaterialentrys.indexOf(materialentry);
                                        indexOf3++;
                                        yemQtys = materialentry.getBigDecimal("yem_qty");// 上游出口合同数量
                                        // 数量的计算
                                        BigDecimal add = new BigDecimal(1).add(yemMuch.divide(new BigDecimal(100)));
                                        // The limit is the contract quantity times (1 + rate/100):
                                        // a rate of 2 and a contract quantity of 500 allow up to
                                        // 510.
                                        multiply = add.multiply(yemQtys);

                                        // With a limit of 510 and an outbound quantity of 300, a
                                        // quantity of 290 fails, 511 fails, and 400 passes.
                                        if ((yemQty.compareTo(yemDecisionqty) < 0
                                                || yemQty.compareTo(multiply) > 0) && indexOf == indexOf3) {
                                            // The message is attached to this bill and names the
                                            // 1-based row, so all failing rows of all bills are
                                            // reported together.
                                            this.addMessage(bill, "商品分录第" + indexOf + "变更数量不能大于《出口合同》数量*溢短率 且 不能小于已出库数量!");
                                        }
                                    }

                                }

                            }

                    }
                }
			}

	 	});

	}
}
