/*
 * An operation plug-in that, once the operation's transaction ends, copies the name of each
 * entity's yem_ticketbank reference into its yem_invoice field and saves the entities again.
 * onPreparePropertys requests the fields this needs, so that the entities later handed to
 * endOperationTransaction carry them. copy is a separate public helper that moves a localized
 * field's text into another field and saves.
 */
package com.prilemex.wm.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RepairHistoricalDataOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds to the field list the operation loads; updateBack reads yem_ticketbank and writes
        // yem_invoice on those same entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yem_merchantstname");//商户号
        fieldKeys.add("yem_merchantstnames");//简称
        fieldKeys.add("yem_ticketbank");//借票银行
        fieldKeys.add("yem_invoice");//发票号码
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The base handling runs first; the write-back then works on the operation's entities.
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        updateBack(dataEntities);
    }
    // 将 yem_ticketbank 的名称回写到 yem_invoice 并保存
    private void updateBack(DynamicObject[] dataEntities){
        // Entities with no ticket bank keep their current invoice value but are still included in
        // the save below.
        for(DynamicObject dataEntity:dataEntities)
        {
            DynamicObject yem_ticketbank = dataEntity.getDynamicObject("yem_ticketbank");
            if(yem_ticketbank!=null){
                dataEntity.set("yem_invoice", yem_ticketbank.getString("name"));
            }
        }
        // One batch save for every entity, changed or not.
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * 将A字段的值,赋值到B
     */
    public void copy(DynamicObject[] dataEntities,String key1,String key2){
        for(DynamicObject dataEntitie:dataEntities)
        {
            // Takes the locale string's text and stores it in key2 as a plain string.
            String key3 = dataEntitie.getLocaleString(key1).toString();
            dataEntitie.set(key2, key3);
        }
        SaveServiceHelper.save(dataEntities);
    }
}
