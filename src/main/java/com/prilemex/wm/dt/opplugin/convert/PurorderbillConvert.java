/*
 * Conversion plugin that stops a push from purchase orders unless every source order's attachment
 * tag carries a required value. afterGetSourceData reloads each source order by id and throws a
 * business exception at the first order whose yem_attachmentcon_tag lacks the value, which cancels
 * the whole conversion.
 */
package com.prilemex.wm.dt.opplugin.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurorderbillConvert extends AbstractConvertPlugIn {
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        List<DynamicObject> sourceRows = e.getSourceRows();

        //遍历每一张采购订单,有一张不满足条件直接中断
        String attachmentcon = "1865164593957989376";
        for(DynamicObject dynamicObject : sourceRows){
            //拿到该单据id
            Object id = dynamicObject.get("id");
            // The tag is read from the fully loaded order, not from the source row.
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(id, "pm_purorderbill");
            //拿到附件签署属性
            String yem_attachmentcon = (String) loadSingle.get("yem_attachmentcon_tag");

            //如果不包含合同双签,抛出异常退出
            if (!yem_attachmentcon.contains(attachmentcon)){
                throw new KDBizException("附件栏必须有附件类型=“合同双签”的合同才允许下推!!");
            }
        }
    }



}
