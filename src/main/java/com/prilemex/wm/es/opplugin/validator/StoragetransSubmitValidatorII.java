/*
 * Runs the same check as the transfer validator but looks for a different fixed attachment-type
 * id. A bill whose yem_attachmentcon_tag is null or lacks that id as a substring gets one message.
 */
package com.prilemex.wm.es.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
* @Description：其他出库单提交校验
*/
public class StoragetransSubmitValidatorII extends AbstractValidator {
	@Override
	public void validate() {
		final ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (final ExtendedDataEntity dataEntity : dataEntities) {
			final DynamicObject dataEntityDataEntity = dataEntity.getDataEntity();
			String yem_attachmentcon = (String)dataEntityDataEntity.get("yem_attachmentcon_tag");
			// 附件类型标签中须含有指定附件类型的id
			if(yem_attachmentcon == null || !yem_attachmentcon.contains("1865167628067171328")){
				this.addMessage(dataEntity, "附件类型中必须含有“箱单、发票” 才允许提交单据");
			}
		}
	}
}
