package kd.tmc.fbp.common.sign;

/**
 * 签名发起方（列表插件）：创建签名处理器，接收签名操作的结果
 */
public interface ISignInvoker {
    /**
     * 创建签名处理器
     *
     * @param isInit true 为发起签名（准备数据），false 为客户端签名返回后（取回准备好的数据）
     */
    SignHandler createHandler(boolean isInit);

    /**
     * 有单据签名操作成功；errMsg 为其余单据的错误信息，无则为 null
     */
    void signSuccess(String errMsg);

    /**
     * 没有单据签名操作成功
     */
    void signFailed(String errMsg);
}
