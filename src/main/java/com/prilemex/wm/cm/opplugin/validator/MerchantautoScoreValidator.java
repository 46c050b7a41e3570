package com.prilemex.wm.cm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MerchantautoScoreValidator extends AbstractValidator{

	@Override
	public void validate() {
		//获取当前操作的实体
		ExtendedDataEntity[] dataEntity = this.getDataEntities();
		for (ExtendedDataEntity extendedDataEntity : dataEntity) {
			// Only the "donothingz" operation is checked. All other operations pass.
			if (getOperateKey().equals("donothingz")) {
				String C = "C";
				QFilter qFilters = new QFilter("billstatus", "!=", C);
				// The query covers every yem_cm_merchantrating_inh bill, not just the current
				// entity, so any one bill not in status C blocks every entity in the batch.
				DynamicObject[] load = BusinessDataServiceHelper.load("yem_cm_merchantrating_inh", "billstatus", new QFilter[] { qFilters });
				if (load.length > 0) {
					this.addErrorMessage(extendedDataEntity, "必须为已审核才能评分！！");
				}
			}
		}
		
	}

	
}
