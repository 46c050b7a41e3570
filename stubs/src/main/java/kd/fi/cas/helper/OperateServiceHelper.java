// Stand-in for the host platform: runs a named operation on data entities (cash-management helper).
package kd.fi.cas.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperateServiceHelper {

    private OperateServiceHelper() {
    }

    /** Runs the operation through the pipeline, with the plug-ins registered for the entity and key. */
    public static OperationResult execOperate(String operationKey, String entityName,
            DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(operationKey, entityName, dataEntities, option);
    }
}
