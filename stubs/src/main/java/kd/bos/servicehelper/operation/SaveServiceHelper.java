// Stand-in for the host platform: saving data entities, directly or through the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("SaveServiceHelper.save");
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("SaveServiceHelper.saveOperate");
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        throw new UnsupportedOperationException("SaveServiceHelper.saveOperate");
    }

    public static OperationResult saveOperate(String operationKey, String entityName,
            DynamicObject[] dataEntities, OperateOption option) {
        throw new UnsupportedOperationException("SaveServiceHelper.saveOperate");
    }

    public static void update(DynamicObject... dataEntities) {
        throw new UnsupportedOperationException("SaveServiceHelper.update");
    }
}
