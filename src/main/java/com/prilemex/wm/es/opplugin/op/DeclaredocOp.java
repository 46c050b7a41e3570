/*
 * Registers a validator that, on submit, checks each declaration material row's quantity against
 * its upstream storage-transport bill. The quantity must be no less than the row's refunded
 * quantity and no more than the upstream quantity scaled by that bill's overflow rate. Each row
 * finds its upstream bills by yem_srcbillno. It is compared only with the upstream entry at the
 * same 1-based position. Failures become messages on the bill; operations other than submit are
 * not checked.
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
 描述：报关单表单插件
 */

public class DeclaredocOp extends AbstractOperationServicePlugIn {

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
					// Only the "submit" key has a case, so any other operation key adds no
					// messages.
					switch (key) {
					// 提交
					case "submit":
						BigDecimal yemQty = BigDecimal.ZERO;// 下游变更数量
						BigDecimal yemDecisionqty = BigDecimal.ZERO;// 下游已退税数量
						long yemCobillid = 0;// 上游储运托单id
						BigDecimal yemMuch = BigDecimal.ZERO;// 上游储运托单溢短率
						BigDecimal yemQtys = BigDecimal.ZERO;// 上游储运托单数量
						BigDecimal multiply = BigDecimal.ZERO;// 上游储运托单数量*溢短率
						int indexOf = 0;
						// 获取子单中data数据
						DynamicObject dataEntity = bill.getDataEntity();
						// 获取当前详情单据数据中的分录
						DynamicObjectCollection yemMaterialentry = dataEntity
								.getDynamicObjectCollection("yem_materialentry");

						// 循环分录获取详细字段的值
						for (DynamicObject dynamicObject : yemMaterialentry) {
							// The 1-based position is used both in the message and to pair this
							// row with the upstream entry at the same position.
							indexOf = yemMaterialentry.indexOf(dynamicObject);
							indexOf++;
							yemQty = dynamicObject.getBigDecimal("yem_qty");// 下游变更数量
							yemDecisionqty = dynamicObject.getBigDecimal("yem_amtrefunded");// 下游已退税数量
							yemCobillid = dynamicObject.getLong("yem_srcbillid");// 上游储运托单id
							String string = dynamicObject.getString("yem_srcbillno");// 上游储运托单号

							// 获取储运托单表的数据
							String selectfields = DynamicObjectUtil.getSelectfields("yem_es_storagetrans", false); // 表头selectfields
							// The select string covers the header fields plus the
							// yem_materialentry fields, so the loaded bills carry the entries read
							// below.
							String entrySelectfields = DynamicObjectUtil.getEntrySelectfields(selectfields,
									"yem_es_storagetrans", "yem_materialentry", false);// 表体selectfields
							// The filter matches by bill number, so every bill returned is
							// checked; if none is found, the row gets no check.
							QFilter qFilter = new QFilter("billno", "=", string);

							// 获取加载数据包中的上游储运托单数据
							DynamicObject[] load = BusinessDataServiceHelper.load("yem_es_storagetrans",
									entrySelectfields, qFilter.toArray());
							for (DynamicObject dynamicObjects : load) {
								// 获取溢短率
								yemMuch = dynamicObjects.getBigDecimal("yem_much");
								DynamicObjectCollection yemMaterialentrys = dynamicObjects
										.getDynamicObjectCollection("yem_materialentry");// 上游储运托单数据包

								// 循环出上游数量
								for (DynamicObject materialentry : yemMaterialentrys) {
									int indexOf2 = yemMaterialentrys.indexOf(materialentry);
									indexOf2++;
									yemQtys = materialentry.getBigDecimal("yem_qty");// 上游储运托单数量
									// 数量的计算
									BigDecimal add = new BigDecimal(1).add(yemMuch.divide(new BigDecimal(100)));
									multiply = add.multiply(yemQtys);

									// With a limit of 210 and 10 refunded, a quantity of 215 fails
									// (over the limit), 8 fails (below the refunded quantity), and
									// 100 passes.
									if ((yemQty.compareTo(yemDecisionqty) < 0 || yemQty.compareTo(multiply) > 0)
											&& indexOf == indexOf2) {
										// Each failing pair adds its own message to the bill, so
										// one row can be reported once for each upstream bill that
										// fails it.
										this.addMessage(bill, "商品分录第" + indexOf + "变更数量不能大于上游《储运托单》数量*溢短率 且 不能小于已退税数量!");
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
