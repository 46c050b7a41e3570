// Stand-in for the host platform: saving data entities, directly or through the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

/** save/update store the objects as they are (ids given to new ones); saveOperate runs the operation's pipeline. */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Stores the objects and returns them, new ones with their ids. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject object : dataEntities) {
            Store.get().save(object);
        }
        return dataEntities;
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities) {
        return Operations.execute("save", entityName, dataEntities, OperateOption.create());
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        return Operations.execute("save", entityName, dataEntities, option);
    }

    public static OperationResult saveOperate(String operationKey, String entityName,
            DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(operationKey, entityName, dataEntities, option);
    }

    public static void update(DynamicObject... dataEntities) {
        save(dataEntities);
    }
}
