// Stand-in for the host platform: form helpers of the supply-chain area.
package kd.scmc.sbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;

public class FormUtil {

    private FormUtil() {
    }

    /** The reference (F7) value of the field; fails with a business exception when the field is empty. */
    public static DynamicObject getAndCheckF7Value(IDataModel model, String fieldKey) {
        DynamicObject value = (DynamicObject) model.getValue(fieldKey);
        if (value == null) {
            throw new KDBizException("Field " + fieldKey + " has no value.");
        }
        return value;
    }
}
