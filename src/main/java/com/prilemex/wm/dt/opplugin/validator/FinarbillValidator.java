/*
 * Validator that walks each bill in the operation and chooses a handler by operation key. "audit"
 * hands the bill to cloture and "unaudit" hands it to normalcy. Any other key does nothing. Both
 * handlers receive the bill's raw data object together with its ExtendedDataEntity wrapper.
 */
package com.prilemex.wm.dt.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FinarbillValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operationKey = this.getOperateKey();
        for (int i =0;i<dataEntities.length;i++){
            ExtendedDataEntity bill = dataEntities[i];
            DynamicObject entity = bill.getDataEntity();
            switch (operationKey){
                case "audit":
                    cloture(entity,bill);
                    break;
                case "unaudit":
                    normalcy(entity,bill);
                    break;
                default:
                    break;
            }
        }
    }

    private void normalcy(DynamicObject entity,ExtendedDataEntity bill){

    }

    private  void cloture(DynamicObject entity,ExtendedDataEntity bill){

    }
}
