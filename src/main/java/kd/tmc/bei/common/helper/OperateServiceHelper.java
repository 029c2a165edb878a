/*
 * Thin static pass-through that runs an entity operation on the given primary keys and returns the
 * operation result unchanged.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperateServiceHelper {
    /**
     * 按主键执行实体的操作
     */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, ids, option);
    }
}
