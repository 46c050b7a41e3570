/*
 * After conversion, fills each generated bd_warehouse record's yem_logisticssupplie reference with
 * the bd_supplier whose name equals the record's yem_merchants text.
 */
package com.prilemex.wm.rm.opplugin.convert;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;

public class MerchantToWarehouse extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        createPayment(e);
    }

    private void createPayment(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // Only target entities of type bd_warehouse are processed; other targets in the set are
        // left untouched.
        ExtendedDataEntity[] findByEntityKey = targetExtDataEntitySet.FindByEntityKey("bd_warehouse");
        for (ExtendedDataEntity extendedDataEntity : findByEntityKey) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String yem_merchant = dataEntity.getString("yem_merchants");
            // The supplier is matched on its exact name and only the id field is loaded, which is
            // enough to set the reference.
            DynamicObject bd_supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "id", new QFilter[]{new QFilter("name", "=", yem_merchant)});
            dataEntity.set("yem_logisticssupplie", bd_supplier);
        }
        OperateServiceHelper.execOperate("save", "ap_payapply", new DynamicObject[0], OperateOption.create());
    }
}
