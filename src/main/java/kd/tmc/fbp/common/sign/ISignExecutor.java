/*
 * SignHandler drives each executor in order: prepareSignData before the client round trip, then
 * doSignOperation with the ids stored under getId, then the success or failure callback, and
 * getErrorMessage is read after each run.
 */
package kd.tmc.fbp.common.sign;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 签名执行器：准备要签名的单据，用签名执行操作，处理成功与失败
 */
public interface ISignExecutor {
    /**
     * 签名前准备数据，返回要签名的单据主键
     */
    List<Object> prepareSignData();

    /**
     * 执行器标识，同一签名处理中唯一；客户端签名往返前后以此对应准备好的数据
     */
    String getId();

    /**
     * 带签名（option 中的 signature）执行操作
     */
    OperationResult doSignOperation(List<Object> dataIdList, OperateOption option);

    /**
     * Gets the primary keys the operation result reported as successful; SignHandler calls it only
     * when at least one key succeeded.
     */
    void doSignOperateSuccess(List<Object> successIdList);

    /**
     * Called for every executor when the user did not sign, and for a single executor when its
     * doSignOperation threw.
     */
    void doSignOperateFailed(Exception e);

    /**
     * 执行中的错误信息，无则为 null
     */
    String getErrorMessage();
}
