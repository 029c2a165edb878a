/*
 * Runs entity operations by key, either on primary keys or on data packages. execOperate turns a
 * failed result into a KDBizException that carries the result's message. execOperateWithoutThrow
 * returns the raw result for the caller to inspect.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {
    /**
     * 按主键执行实体的操作，失败时抛出异常
     */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] ids, OperateOption option) {
        return checkResult(OperationServiceHelper.executeOperate(operateKey, entityName, ids, option));
    }

    /**
     * 对数据包执行实体的操作，失败时抛出异常
     */
    public static OperationResult execOperate(String operateKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return checkResult(OperationServiceHelper.executeOperate(operateKey, entityName, dataEntities, option));
    }

    /**
     * 按主键执行实体的操作，失败时不抛异常，由调用方处理结果
     */
    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, ids, option);
    }

    /**
     * 对数据包执行实体的操作，失败时不抛异常，由调用方处理结果
     */
    public static OperationResult execOperateWithoutThrow(String operateKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, dataEntities, option);
    }

    /**
     * 操作结果的错误信息
     */
    public static String decodeErrorMsg(OperationResult result) {
        // Only the result's top-level message is used.
        return result.getMessage();
    }

    private static OperationResult checkResult(OperationResult result) {
        // On success the same result passes through unchanged. On failure nothing is returned, so
        // a caller of execOperate never receives a failed OperationResult.
        if (!result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }
}
