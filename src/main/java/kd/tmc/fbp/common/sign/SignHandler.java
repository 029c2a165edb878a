/*
 * One signing takes two calls: sign() opens the fbp_sign modal form with the pending data, and
 * afterSign(signature) runs when the caller receives the sign close callback. The only state
 * between them is a JSON map of executor id to primary keys, kept in the page cache under
 * KEY_SIGNDATA. sign() writes that map only when isInit is true and returns early when no executor
 * has keys. afterSign reads the map and removes it before doing anything else. With isInit false,
 * sign() reuses whatever the cache still holds, so it must follow an earlier initialising call.
 * Results go back through the ISignInvoker: signSuccess if any executor had a successful key,
 * otherwise signFailed.
 */
package kd.tmc.fbp.common.sign;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 签名处理：执行器准备单据，待签名数据交给客户端用用户的签名证书签名；签名返回后放入操作参数执行签名操作，
 * 成功与失败交回执行器和发起方。客户端往返之间的状态记在页面缓存中，返回时由发起方重新创建处理器。
 */
public class SignHandler {
    /**
     * 客户端签名返回的回调标识
     */
    public static final String ACTION_SIGN = "sign";
    /**
     * The cache key sign and afterSign share; both run against the same view's page cache.
     */
    private static final String KEY_SIGNDATA = "_KEY_SIGNDATA_";
    private static final String FORM_SIGN = "fbp_sign";

    private final IFormView view;
    private final ISignInvoker invoker;
    private final boolean isInit;
    /**
     * Executors are prepared and run in array order. The handler that receives afterSign must hold
     * executors whose getId values match those used in sign, or their stored keys are skipped.
     */
    private final ISignExecutor[] executors;

    public SignHandler(IFormView view, ISignInvoker invoker, boolean isInit, ISignExecutor[] executors) {
        this.view = view;
        this.invoker = invoker;
        this.isInit = isInit;
        this.executors = executors;
    }

    /**
     * 发起签名：初始化时由各执行器准备单据，记下待签名数据（执行器标识 -> 单据主键），交给客户端签名
     */
    public void sign() {
        if (this.isInit) {
            // A LinkedHashMap keeps the executors' order in the JSON passed to the client.
            Map<String, List<Object>> signData = new LinkedHashMap<>();
            for (ISignExecutor executor : this.executors) {
                List<Object> dataIdList = executor.prepareSignData();
                // Executors that return null or no ids are left out of the map, so afterSign skips
                // them.
                if (dataIdList != null && dataIdList.size() > 0) {
                    signData.put(executor.getId(), dataIdList);
                }
            }
            // With nothing to sign, the method returns without opening the form or writing the
            // cache, so the invoker gets no callback.
            if (signData.isEmpty()) {
                return;
            }
            this.view.getPageCache().put(KEY_SIGNDATA, SerializationUtils.toJsonString(signData));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_SIGN);
        // When isInit is false this passes whatever the cache still holds, which is null if
        // afterSign has already removed it.
        showParameter.setCustomParam("signdata", this.view.getPageCache().get(KEY_SIGNDATA));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback is keyed by the invoker's class name and the action sign, so that class's
        // close handling is where afterSign must be called.
        showParameter.setCloseCallBack(new CloseCallBack(this.invoker.getClass().getName(), ACTION_SIGN));
        this.view.showForm(showParameter);
    }

    /**
     * 客户端签名返回：签名（用户未签名时为 null）放入操作参数，各执行器执行签名操作
     */
    @SuppressWarnings("unchecked")
    public void afterSign(String signature) {
        String signData = this.view.getPageCache().get(KEY_SIGNDATA);
        // The data is removed up front, so a second afterSign, or a later sign without init, finds
        // nothing.
        this.view.getPageCache().remove(KEY_SIGNDATA);
        // On cancel every executor gets the failure, including those that had no keys to sign.
        if (signature == null) {
            KDBizException e = new KDBizException(ResManager.loadKDString("未签名，操作已取消。", "SignHandler_0", "tmc-fbp-common", new Object[0]));
            for (ISignExecutor executor : this.executors) {
                executor.doSignOperateFailed(e);
            }
            this.invoker.signFailed(e.getMessage());
            return;
        }
        // Keys are turned to text and parsed as Long before the operation, so the operation always
        // gets Long ids whatever numeric type the JSON gives back. A key that is not a whole
        // number makes Long.valueOf throw, and the catch below treats that as this executor's
        // failure.
        Map<String, List<Object>> dataIdMap = SerializationUtils.fromJsonString(signData, Map.class);
        List<String> errors = new ArrayList<>();
        boolean success = false;
        for (ISignExecutor executor : this.executors) {
            List<Object> dataIdList = dataIdMap.get(executor.getId());
            if (dataIdList == null) {
                continue;
            }
            OperateOption option = OperateOption.create();
            // Each executor gets the whole signed JSON, with every executor's keys, together with
            // the signature.
            option.setVariableValue("signdata", signData);
            option.setVariableValue("signature", signature);
            try {
                OperationResult result = executor.doSignOperation(dataIdList.stream().map(Object::toString).map(Long::valueOf)
                        .collect(Collectors.toList()), option);
                List<Object> successIdList = result.getSuccessPkIds();
                // One success is enough. For example, if executor A succeeds on 2 keys and
                // executor B throws, the invoker gets signSuccess with B's message.
                if (successIdList.size() > 0) {
                    executor.doSignOperateSuccess(successIdList);
                    success = true;
                }
                // A partly failed result still adds its error text, even when some keys succeeded.
                if (!result.isSuccess()) {
                    errors.add(TmcOperateServiceHelper.decodeErrorMsg(result));
                }
            } catch (Exception e) {
                // doSignOperateFailed is called only when an exception is thrown; a result that
                // merely reports errors does not trigger it.
                executor.doSignOperateFailed(e);
                errors.add(e.getMessage());
            }
            // The executor's own error message is added after any error from the operation.
            if (executor.getErrorMessage() != null) {
                errors.add(executor.getErrorMessage());
            }
        }
        // Errors are joined by newlines, and the text is null when there are none.
        String errMsg = errors.isEmpty() ? null : String.join("\n", errors);
        if (success) {
            this.invoker.signSuccess(errMsg);
        } else {
            this.invoker.signFailed(errMsg);
        }
    }
}
