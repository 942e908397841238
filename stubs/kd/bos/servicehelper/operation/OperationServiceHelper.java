/*
 * Stand-in for the platform's OperationServiceHelper: runs an entity operation. The stand-in knows
 * the "save" operation (objects saved as SaveServiceHelper does; by id: the stored objects saved
 * again); a failing save gives an unsuccessful result with the error message. Any other
 * operation is an error.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.impl.EntityStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        checkOperation(operationKey, entityNumber);
        return save(Arrays.asList(dataEntities));
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks) {
        checkOperation(operationKey, entityNumber);
        return save(EntityStore.load(EntityStore.type(entityNumber), Arrays.asList(pks)));
    }

    private static void checkOperation(String operationKey, String entityNumber) {
        if (!"save".equals(operationKey)) {
            throw new IllegalArgumentException("Unknown operation '" + operationKey + "' on entity " + entityNumber);
        }
    }

    private static OperationResult save(List<DynamicObject> objs) {
        OperationResult result = new OperationResult();
        try {
            EntityStore.save(objs, false);
        } catch (RuntimeException e) {
            result.addError(String.valueOf(e.getMessage()));
        }
        return result;
    }
}
