/*
 * Registers a validator that, on submit, checks each export tax-free inventory row against its
 * upstream im_saloutbill. The row's quantity must not exceed the upstream quantity times one plus
 * the overflow rate over 100. The comparison uses the upstream entry at the same 1-based position.
 * Only an upper bound is enforced here.
 */
package com.prilemex.wm.es.opplugin.op;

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
描述:出口减免税库存表单插件
 */

public class ExportpresentInhOp extends AbstractOperationServicePlugIn {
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
					// Only "submit" is handled; other operation keys pass with no messages.
					switch (key) {
					// 提交
					case "submit":
						BigDecimal yemQty = BigDecimal.ZERO;// 出口减免税库存数量
						long yem_Srcbillid = 0;// 上游销售出库id
						BigDecimal yemMuch = BigDecimal.ZERO;// 上游出库订单溢短率
						BigDecimal yemQtys = BigDecimal.ZERO;// 上游出库订单数量
						BigDecimal multiply = BigDecimal.ZERO;// 上游出库订单数量*溢短率

						int indexOf = 0;
						// 获取子单中data数据
						DynamicObject dataEntity = bill.getDataEntity();
						// 获取当前详情单据数据中的分录
						DynamicObjectCollection yemMaterialentry = dataEntity
								.getDynamicObjectCollection("yem_materialentry");

						// 循环分录获取详细字段的值
						for (DynamicObject dynamicObject : yemMaterialentry) {
							// The 1-based row position pairs this row with the upstream billentry
							// row at the same position.
							indexOf = yemMaterialentry.indexOf(dynamicObject);
							indexOf++;
							yemQty = dynamicObject.getBigDecimal("yem_qty");// 出口减免税库存数量
							yem_Srcbillid = dynamicObject.getLong("yem_srcbillid");// 上游销售出库id
							String srcbillkey = dynamicObject.getString("yem_srcbillkey");
							// A row from another source is skipped; the later rows and bills are still checked.
							if (!srcbillkey.equals("im_saloutbill")) {
								continue;
							}
							new QFilter("id", "=", yem_Srcbillid);
							// Loads the upstream sales outbound bill by the row's source id.
							DynamicObject object = BusinessDataServiceHelper
									.loadSingle(yem_Srcbillid, "im_saloutbill");
							// A row whose upstream outbound bill is missing is skipped too.
							if (object == null) {
								continue;
							}
							// 获取加载数据包中的上游销售出库数据
							yemMuch = object.getBigDecimal("yem_much");// 获取溢短率
							DynamicObjectCollection yemMaterialentrys = object
									.getDynamicObjectCollection("billentry");// 上游销售出库数据包

							// 循环出上游数量
							for (DynamicObject materialentry : yemMaterialentrys) {
								int indexOf2 = yemMaterialentrys.indexOf(materialentry);
								indexOf2++;
								yemQtys = materialentry.getBigDecimal("qty");// 上游销售出库数量
								// 数量的计算
								BigDecimal add = new BigDecimal(1).add(yemMuch.divide(new BigDecimal(100)));
								multiply = add.multiply(yemQtys);

								// With that limit of 110, a quantity of 111 fails and 110 passes;
								// there is no lower bound.
								if (yemQty.compareTo(multiply) > 0 && indexOf == indexOf2) {
									this.addMessage(bill, "商品分录第" + indexOf
											+ "变更数量不能大于《销售出库》数量*溢短率+数量 !");
								}
							}
						}
					}
				}
			}
		});
	}
}
