package com.prilemex.wm.cm.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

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
				// The query covers only the versions of the current entity's rating, found by the
				// short name as the scoring finds it, so only that entity is blocked.
				DynamicObject[] ratings = BusinessDataServiceHelper.load("yem_cm_merchantrating", "id", new QFilter[] { new QFilter("yem_merchantstname", "=", extendedDataEntity.getDataEntity().getString("yem_merchantstname")) });
				List<Object> ratingIds = new ArrayList<>();
				for (DynamicObject rating : ratings) {
					ratingIds.add(rating.getPkValue());
				}
				DynamicObject[] load = BusinessDataServiceHelper.load("yem_cm_merchantrating_inh", "billstatus", new QFilter[] { qFilters, new QFilter("yem_masterid", "in", ratingIds) });
				if (load.length > 0) {
					this.addErrorMessage(extendedDataEntity, "必须为已审核才能评分！！");
				}
			}
		}
		
	}

	
}
