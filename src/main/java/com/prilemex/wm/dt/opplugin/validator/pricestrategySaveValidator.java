/*
 * Blocks saving a record whose price breakdown rows overlap, by comparing each row's upper
 * quantity with the next row's lower quantity in stored order, so rows are expected in rising
 * quantity order.
 */
package com.prilemex.wm.dt.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class pricestrategySaveValidator extends AbstractValidator {
    /**
     * 获取数据，进行校验
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.save(dataEntity);
        }
    }
    public void save(ExtendedDataEntity dataEntity) {
        DynamicObject Entities = dataEntity.getDataEntity();
        DynamicObjectCollection billentrys = Entities.getDynamicObjectCollection("yem_pricebreakdown");
        // With fewer than two rows there is no adjacent pair to compare, so nothing is checked.
        if(billentrys.size() <2){
            return;
        }
        for (int i = 0; i < billentrys.size()-1; i++) {
            DynamicObject dynamicObject  = (DynamicObject) billentrys.get(i);
            DynamicObject dynamic  = (DynamicObject) billentrys.get(i + 1);
            if(dynamic != null ){
                BigDecimal qtyUpper =  dynamicObject.getBigDecimal("yem_qtyupper");
                BigDecimal qtyFloor =  dynamic.getBigDecimal("yem_qtyfloor");
                String judgrelation =  dynamic.getString("yem_judgrelation");
                String yem_judgrelations =  dynamicObject.getString("yem_judgrelations");

                // Fails when the next floor is below this upper, or equal to it with both rows'
                // relation flags set to "1"; e.g. upper 100 and floor 100 with both flags "1"
                // fails, while either flag differing passes. One message is added per offending
                // pair.
                if( qtyFloor.compareTo(qtyUpper) < 0 || (qtyFloor.compareTo(qtyUpper) == 0  && ("1").equals(judgrelation) && ("1").equals(yem_judgrelations)) ){
                    this.addErrorMessage(dataEntity,"价格明细不能重叠，不能交叉");
                }
            }

        }

    }
}
