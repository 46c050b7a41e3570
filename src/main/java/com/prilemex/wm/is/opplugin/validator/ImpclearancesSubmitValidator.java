/*
 * Requires pricing details on special-price goods rows when the operation key is submit. Each
 * entry row with yem_specialoffer set is checked for a pricing period, a pricing date, a nonzero
 * base price and a pricing contract. Every gap adds its own message naming the 1-based row, so one
 * row can yield up to four messages. Rows without the flag are never checked.
 */
package com.prilemex.wm.is.opplugin.validator;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ImpclearancesSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operateKey = this.getOperateKey();
		// Any other operation key leaves every bill without messages, even when the validator is
		// registered on that operation.
		if ("submit".equals(operateKey)) {
			ExtendedDataEntity[] dataEntity = this.getDataEntities();
			for (int i = 0; i < dataEntity.length; i++) {
				DynamicObject entityDataEntity = dataEntity[i].getDataEntity();
				ExtendedDataEntity dataEntity2 = dataEntity[i];
				DynamicObjectCollection dynamicObjectCollection = entityDataEntity.getDynamicObjectCollection("yem_materialentry");
				int row = 0;
				boolean specialoffer;
				Date pricingdate;
				Date startdate;
				Date enddate;
				BigDecimal basismore;
				DynamicObject contract;				
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					row = dynamicObjectCollection.indexOf(dynamicObject);
					row ++;
					
					specialoffer = dynamicObject.getBoolean("yem_specialoffer");//是否特价
					pricingdate = dynamicObject.getDate("yem_pricingdate");//定价时间
					startdate = dynamicObject.getDate("yem_pointterm1_startdate");//定价开始
					enddate = dynamicObject.getDate("yem_pointterm1_enddate");//定价结束
					basismore = dynamicObject.getBigDecimal("yem_basismore");//追保基准价
					contract = dynamicObject.getDynamicObject("yem_contract");//定价合约		
					
					//是否特价为true时再执行校验
					if(specialoffer){				
						// The period counts as missing when either end is null, so a half-filled
						// period still gets the message.
						if(startdate == null || enddate == null) {
							//定价周期 为空 判断
							this.addMessage(dataEntity2, "商品信息分录第" + row + "行定价周期为空，请填写！");
						}
						if(pricingdate == null) {
							//定价日期 为空 判断
							this.addMessage(dataEntity2, "商品信息分录第" + row + "行定价日期为空，请填写！");
						}
						if(basismore == null || basismore.compareTo(BigDecimal.ZERO) == 0) {
							//追保基准价 为空 或 为零 判断
							this.addMessage(dataEntity2, "商品信息分录第" + row + "行追保基准价为零，请填写！");
						}
						if(contract == null) {
							//定价合约 为空判断
							this.addMessage(dataEntity2, "商品信息分录第" + row + "行定价合约为空，请填写！");
						}
					}	
				}
			}
		}
	}

}
