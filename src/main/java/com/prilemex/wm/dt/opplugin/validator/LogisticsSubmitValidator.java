/*
 * Checks at submit the yem_wms_logistics_lx route entries. When the collection has rows, exactly
 * one row must have yem_confirmroute set, or a message is added to the bill.
 */
package com.prilemex.wm.dt.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class LogisticsSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] entities  = getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            yemConfirmroute(entity);
        }

    }
    private void yemConfirmroute(ExtendedDataEntity entity){
    	DynamicObject dataEntity = entity.getDataEntity();
    	 DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_wms_logistics_lx");
         // An empty entry collection skips the rule entirely.
         if (!collection.isEmpty()) {
        	 List<Boolean>  list = new ArrayList<>();
        	 for (DynamicObject dynamicObject : collection) {
				boolean yemConfirmroute = dynamicObject.getBoolean("yem_confirmroute");
				if(yemConfirmroute) {
					list.add(yemConfirmroute);
				}
			}
        	 // The list holds only the set flags, so its size is the count of confirmed rows. Zero
        	 // rows, or two or more, both fail.
        	 if(list.size()!=1) {
        		 addMessage(entity, "运输路线不为空，分录中【确认路线】有且只有一行为是!!!!");
        	 }
         }
    }
}
