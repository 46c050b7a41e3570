/*
 * Stops a push-down from sales contracts unless every source contract's attachment tag text
 * contains a fixed attachment-type identifier; the first contract without it aborts the whole
 * push.
 */
package com.prilemex.wm.es.opplugin.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SalecontractConvert extends AbstractConvertPlugIn {
	/**
	 * 获取下推源单数据后
	 * 
	 * @param e
	 */
	@Override
	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
		super.afterGetSourceData(e);

		List<DynamicObject> sourceRows = e.getSourceRows();
		for (DynamicObject sourceRow : sourceRows) {
			Object string = sourceRow.get("id");
			// Reads the stored contract by its id to get the attachment tag field.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(string,
					"yem_es_salecontract");
			//附件栏
			String yem_attachmentcon = (String) dynamicObject.get("yem_attachmentcon_tag");
			//如果不包含 附件类型:合同双签
			if(yem_attachmentcon == null || !yem_attachmentcon.contains("1865164872182950912")){
				throw new KDBizException("附件栏必须有附件类型=“合同双签”的合同才允许下推!!");
			}
		}
	}
}
