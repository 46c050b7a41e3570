/*
 * Runs only on "submit"; every other operation key passes with no checks. For each billentry row
 * flagged yem_specialoffer, it requires both pricing-cycle dates, a pricing date, a nonzero
 * yem_basismore and a yem_contract. Each missing item adds its own message naming the 1-based row,
 * so one row can produce up to four messages. Rows that are not flagged are not checked.
 */
package com.prilemex.wm.dt.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PurorderValidator extends AbstractValidator {

	@Override
	public void validate() {
		if("submit".equals(this.getOperateKey())){
			ExtendedDataEntity[] dataEntity = this.getDataEntities();
			for (ExtendedDataEntity entity : dataEntity) {
				//采购订单
				DynamicObject entityDataEntity =  entity .getDataEntity();
				//行号
				List<Integer> list = new ArrayList<Integer>();
				DynamicObjectCollection dynamicObjectCollection = entityDataEntity.getDynamicObjectCollection("billentry");
				for (DynamicObject dynamicObject : dynamicObjectCollection) {
					// indexOf gives the 0-based position in the collection, and adding 1 gives the
					// row number used in the messages. For example, the third entry (index 2) is
					// reported as row 3.
					int row = dynamicObjectCollection.indexOf(dynamicObject);
					int rows=row+1;
					//是否特价订购
					boolean specialoffer = dynamicObject.getBoolean("yem_specialoffer");
					//定价日期
					Date pricingdate = dynamicObject.getDate("yem_pricingdate");
					//定价周期起始时间
					Date startdate = dynamicObject.getDate("yem_datecycle_startdate");
					//定价周期结束時間
					Date enddate = dynamicObject.getDate("yem_datecycle_enddate");
					//追保基准价
					BigDecimal basismore = dynamicObject.getBigDecimal("yem_basismore");
					//定价合约
					DynamicObject contract = dynamicObject.getDynamicObject("yem_contract");
					if(specialoffer) {
						//定价周期起始时间
						if(startdate == null || enddate ==null) {
							addMessage(entity, "商品信息分录第"+rows+"行定价周期为空，请填写！");
						}
						//定价日期
						if(pricingdate == null) {
							addMessage(entity, "商品信息分录第"+rows+"行定价日期为空，请填写！");
						}
						//追保基准价
						if(basismore ==null || basismore.compareTo( BigDecimal.ZERO )==0) {
							addMessage(entity, "商品信息分录第"+rows+"行追保基准价为零，请填写！");
						}
						//定价合约
						if(contract ==null) {
							addMessage(entity, "商品信息分录第"+rows+"行定价合约为空，请填写！");
						}
						
					}
				}
			}
		}
	}

}
