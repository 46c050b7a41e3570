/*
 * Before import clearances are deleted, inside the same transaction, removes their rows from the
 * arrival-detail bill they came from. For each clearance whose yem_sourcebillkey is
 * yem_is_arrivaldetailbill, the plugin loads that bill. It drops every yem_custdecinfor row whose
 * yem_customsbillno equals the clearance's billno and saves the bill. Clearances from other
 * sources are left as they are.
 */
package com.prilemex.wm.es.opplugin.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 描述：进口清关 删除操作
 */

public class IsImpclearancesDeleteOP extends AbstractOperationServicePlugIn {

    /**
     * 事务中操作执行前
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject dataEntity : entities) {
           // Reads the source key, source id and billno from the stored clearance, loaded by its
           // primary key.
           DynamicObject yemEsDeclaredoc = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),"yem_is_impclearances");
            String yemSourcebillkey = yemEsDeclaredoc.getString("yem_sourcebillkey");

            // 判断删除的源单
            if(yemSourcebillkey.equals("yem_is_arrivaldetailbill")){
                long yemSourcebillid = yemEsDeclaredoc.getLong("yem_sourcebillid");
                String billno = yemEsDeclaredoc.getString("billno");
                // 修改这个源单的分录数据
                DynamicObject EsStoragetrans = BusinessDataServiceHelper.loadSingle(yemSourcebillid,"yem_is_arrivaldetailbill");
                DynamicObjectCollection yemCustdecinfor = EsStoragetrans.getDynamicObjectCollection("yem_custdecinfor");

                // 删除符合报关单号的当前行
                // 循环分录
                for(int i = 0; i<yemCustdecinfor.size() ; i++){
                    // Rows are removed from the same list the loop walks, so the index must be
                    // stepped back after each removal.
                    DynamicObject entiey = (DynamicObject)yemCustdecinfor.get(i);
                    int index = yemCustdecinfor.indexOf(entiey);
                    String customsbillno = entiey.getString("yem_customsbillno");

                    // 如果符合报关单号 删除这一行
                    if(customsbillno.equals(billno)){
                        yemCustdecinfor.remove(index);
                        // With rows A, B, C, removing A at i=0 shifts B into slot 0; stepping back
                        // to -1 makes the next pass check B.
                        i--;
                        // 保存分录数据
                        SaveServiceHelper.save(new DynamicObject[] { EsStoragetrans });
                    }
                }
            }
        }
    }
}
