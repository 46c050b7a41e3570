/*
 * Conversion plugin that blocks a push-down unless every source import contract carries a required
 * attachment type. For each source row it loads the full yem_is_impcontract record by id and
 * checks its yem_attachmentcon_tag text.
 */
package com.prilemex.wm.is.opplugin.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ImpcontractConvert extends AbstractConvertPlugIn {
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        List<DynamicObject> sourceRows = e.getSourceRows();
        for (DynamicObject sourceRow : sourceRows) {
            Object string = sourceRow.get("id");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(string, "yem_is_impcontract");
            String yem_attachmentcon = (String) dynamicObject.get("yem_attachmentcon_tag");
            // A null tag, or one lacking the fixed type id, throws and aborts the whole conversion
            // at the first failing row.
            if (yem_attachmentcon == null || !yem_attachmentcon.contains("1865164794923871232")){
                throw new KDBizException("附件栏必须有附件类型=“合同双签”的合同才允许下推!!");
            }
        }
    }
}
