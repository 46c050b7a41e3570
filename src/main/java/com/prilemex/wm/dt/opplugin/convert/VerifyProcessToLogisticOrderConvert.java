/*
 * Conversion plugin that, after target logistics bills are built from a verify-process source,
 * fills unit and quantity on their yem_wms_logistics_fy rows and derives each row's price. For
 * each target bill it reloads the source bill by yem_sourcebillid and reads only the first
 * yem_materialdetails row. The target entry must already hold at least six rows, since rows 0 to 5
 * are addressed by index.
 */
package com.prilemex.wm.dt.opplugin.convert;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class VerifyProcessToLogisticOrderConvert extends AbstractConvertPlugIn {
    private static final String UNIT = "yem_unit";
    private static final String QUANTITY = "yem_qty";
    private static final String PRICE = "yem_price";
    private static final String AMOUNT = "yem_amount";

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String name = this.getTgtMainType().getName();
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(name);
        for (ExtendedDataEntity bill : extendedDataEntities){
            long sourceBillId = bill.getDataEntity().getLong("yem_sourcebillid");
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle("yem_oem_verifyprocess",new QFilter[]{new QFilter("id","=",sourceBillId)});
            DynamicObject sourceRow = (DynamicObject) sourceBill.getDynamicObjectCollection("yem_materialdetails").get(0);
            DynamicObjectCollection collection = bill.getDataEntity().getDynamicObjectCollection("yem_wms_logistics_fy");
            // Rows 0 and 1 take unit and quantity from the source row's yem_units and yem_qtys
            // fields.
            for (int i=0;i<2;i++){
                ((DynamicObject) collection.get(i)).set(UNIT,sourceRow.getDynamicObject("yem_units"));
                ((DynamicObject) collection.get(i)).set(QUANTITY,sourceRow.getBigDecimal("yem_qtys"));
            }
            // Rows 2 to 5 take them from yem_unit and yem_qty instead.
            for (int i=2;i<6;i++){
                ((DynamicObject) collection.get(i)).set(UNIT,sourceRow.getDynamicObject("yem_unit"));
                ((DynamicObject) collection.get(i)).set(QUANTITY,sourceRow.getBigDecimal("yem_qty"));
            }
            // This loop runs over every row, including any beyond the sixth, so each row needs a
            // non-zero quantity; a zero quantity makes divide throw ArithmeticException.
            for (DynamicObject row : collection) {
                // The price keeps the amount's scale and rounds half up: amount 100.00 divided by
                // quantity 3 gives 33.33.
                row.set(PRICE, row.getBigDecimal(AMOUNT).divide(row.getBigDecimal(QUANTITY), RoundingMode.HALF_UP));
            }
        }
    }
}
