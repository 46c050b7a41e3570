// Stand-in for the host platform: running a named operation on data entities or on primary keys.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityName,
            DynamicObject[] dataEntities) {
        return Operations.execute(operationKey, entityName, dataEntities, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityName,
            DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(operationKey, entityName, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pkIds,
            OperateOption option) {
        return Operations.executeByIds(operationKey, entityName, pkIds, option);
    }
}
