/*
 * Checks outbound-sales contracts only when the operate key is submit, and collects every problem
 * per bill rather than stopping at the first one. Each material entry marked as a special offer
 * must carry a pricing cycle, a pricing date, a non-zero basismore and a contract. The
 * payment-plan rows are then summed: their percentage total may not exceed 100, and their amount
 * total must equal the contract total.
 */
package com.prilemex.wm.es.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description: 外销合约提交之前校验
 */
public class OutContractSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operateKey = this.getOperateKey();

		// Any other operate key adds no messages, so binding this validator to another operation
		// has no effect.
		if("submit".equals(operateKey)) {
		ExtendedDataEntity[] dataEntity = this.getDataEntities();

		for (ExtendedDataEntity entity : dataEntity) {
			DynamicObject entityDataEntity = entity.getDataEntity();
			List<String> message = new ArrayList<>();
			//校验商品信息定价周期，定价日期，追保基准价不能为零，定价合约不能为空
			DynamicObjectCollection dynamicObjectCollection = entityDataEntity.getDynamicObjectCollection("yem_materialentry");
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				int row = dynamicObjectCollection.indexOf(dynamicObject);

				// Messages use 1-based row numbers, so the entry at index 0 is reported as row 1.
				int rows = row+1;
				boolean specialoffer = dynamicObject.getBoolean("yem_specialoffer");
				Date pricingdate = dynamicObject.getDate("yem_pricingdate");
				Date startdate = dynamicObject.getDate("yem_datecycle_startdate");
				Date enddate = dynamicObject.getDate("yem_datecycle_enddate");
				BigDecimal basismore = dynamicObject.getBigDecimal("yem_basismore");
				DynamicObject contract = dynamicObject.getDynamicObject("yem_contract");

				if(specialoffer){
					if (startdate==null || enddate==null){
						this.addMessage(entity,"商品信息分录第"+ rows +"行定价周期为空，请填写！");
					}
					if(pricingdate==null){
						this.addMessage(entity,"商品信息分录第"+rows+"行定价日期为空，请填写！");
					}
					// A missing basismore is reported the same way as a zero one.
					if(basismore==null || basismore.compareTo(BigDecimal.ZERO)==0){
						this.addMessage(entity,"商品信息分录第"+rows+"行追保基准价为零，请填写！");
					}
					if(contract==null){
						this.addMessage(entity,"商品信息分录第"+rows+"行定价合约为空，请填写！");
					}
				}
			}

			// 校验收款金额原币与合约总额是否相等
			DynamicObjectCollection yemPaymentplan = entityDataEntity.getDynamicObjectCollection("yem_paymentplan");
			BigDecimal yemAmount = entityDataEntity.getBigDecimal("yem_amount");//合约总额
			BigDecimal yemPercentage = BigDecimal.ZERO;
			BigDecimal yemPaymentamt = BigDecimal.ZERO;//收款金额
			for(DynamicObject dynamicObject : yemPaymentplan){
			yemPercentage = yemPercentage.add(dynamicObject.getBigDecimal("yem_percentage")); //收款百分比
			yemPaymentamt = yemPaymentamt.add(dynamicObject.getBigDecimal("yem_paymentamt"));//收款金额
			}
			//校验收款百分比是否超额
			if (yemPercentage.compareTo(new BigDecimal(100)) > 0) {
				this.addMessage(entity, "收款百分比超额，请检查");
			}
			// compareTo ignores scale, so 100.00 equals 100. With no plan rows the sum stays zero,
			// so any non-zero contract total is reported.
			if (yemPaymentamt.compareTo(yemAmount) != 0) {
				this.addMessage(entity, "收款金额原币与合同总额不相等，请检查");
			}
		}
	}
	}
}
