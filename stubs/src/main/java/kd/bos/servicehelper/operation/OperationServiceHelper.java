// Stand-in for the host platform: running a named operation on data entities or on primary keys.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityName,
            DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("OperationServiceHelper.executeOperate");
    }

    public static OperationResult executeOperate(String operationKey, String entityName,
            DynamicObject[] dataEntities, OperateOption option) {
        throw new UnsupportedOperationException("OperationServiceHelper.executeOperate");
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pkIds,
            OperateOption option) {
        throw new UnsupportedOperationException("OperationServiceHelper.executeOperate");
    }
}
