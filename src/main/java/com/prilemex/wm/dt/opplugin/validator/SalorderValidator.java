/*
 * For each bill in the operation, it sends a "warning" notice through YEM.sendMessage to the
 * bill's creator, naming the bill number, when the header field yem_csum reads as the string
 * "true". It adds no validation message of its own.
 */
package com.prilemex.wm.dt.opplugin.validator;

import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SalorderValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntity = this.getDataEntities();
		for (ExtendedDataEntity macountings : dataEntity) {
			DynamicObject entityDataEntity = macountings.getDataEntity();
			
			ArrayList<Long> list = new ArrayList<Long>();
			//获取销售订单的创建人id
			long creatorId = entityDataEntity.getLong("creator.id");
			list.add(creatorId);
			String yem_csum = entityDataEntity.getString("yem_csum");
			// The field is compared as text, so only the exact string "true" triggers the notice.
			if(yem_csum.equals("true")) {
				YEM.sendMessage(list, "warning", "商品超量", "单据编号" + entityDataEntity.getString("billno") + "存在商品控制且已超出控量标准", "");
			}
		}
	}

}
