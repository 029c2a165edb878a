/*
 * Hooks a "repay" operation on a bank transfer bill list into cross-bill signing, with one
 * executor for all bills. Before the operation it sets the batch size variable, and afterwards it
 * passes the successful primary keys to sign. createHandler reads ids from the page cache and
 * reloads those bills. It then wraps a single audit-mode RepaySignExecutor in a SignHandler. On
 * success the user gets a notification and the list is reloaded.
 */
package kd.tmc.bei.formplugin.sign;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.sign.CommitBeCrossBillSignBasePlugin;
import kd.tmc.fbp.common.sign.ISignExecutor;
import kd.tmc.fbp.common.sign.ISignInvoker;
import kd.tmc.fbp.common.sign.SignHandler;

public class BankTransRepayCrossBillSignPlugin extends CommitBeCrossBillSignBasePlugin implements ISignInvoker {
    public static final String OP_NAME = "repay";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        if (OP_NAME.equals(op.getOperateKey())) {
            // Only the repay key gets "batchop_batchsize" set to "0"; every other operation keeps
            // its options unchanged.
            op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        if (OP_NAME.equals(opKey)) {
            List<Object> successIdList = result.getSuccessPkIds();
            // A null or empty success list (for example, every selected bill failed the repay
            // operation) leaves nothing to sign. The decoded operation errors are thrown instead
            // of starting the signing flow.
            if (successIdList == null || successIdList.size() <= 0) {
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
            }
            this.sign(successIdList);
        }
    }

    /**
     * errMsg is ignored; the message is the fixed localized text.
     */
    protected void onSignSuccess(String errMsg){
        this.getView().showSuccessNotification(ResManager.loadKDString("失败重付成功。",
                "BankTransRepayCrossBillSignPlugin_1", "tmc-bei-formplugin", new Object[0]));
        // The "billlistap" list is refreshed so the rows show the statuses written during the
        // repay.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    @Override
    public SignHandler createHandler(boolean isInit) {
        String entityName = this.getEntityName();
        String successIdListJson = this.getPageCache().get("_KEY_SUCCESSIDLIST_");
        // The cached JSON becomes a raw List whose entries go through toString and Long.parseLong,
        // so 123 and "123" both load id 123L; a non-numeric entry throws NumberFormatException.
        List<Object> bankTransBillIdList = (List<Object>)SerializationUtils.fromJsonString(successIdListJson, List.class);
        List<DynamicObject> bankTransBillList = Arrays.stream(BusinessDataServiceHelper.load(bankTransBillIdList.stream().map(Object::toString).map(Long::parseLong).toArray(),
                EntityMetadataCache.getDataEntityType(entityName))).collect(Collectors.toList());
        if(bankTransBillList.size() > 0) {
            // Every loaded bill's id goes into the commit list, so each clone made by the executor
            // is flagged for the later commitbe step.
            List<Object> needCommitBeIdList = bankTransBillList.stream().map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
            // false makes the executor sign with "audit" rather than "submit".
            RepaySignExecutor executor = new RepaySignExecutor(bankTransBillList, this.getEntityName(), needCommitBeIdList, false);
            return new SignHandler(this.getView(), this, isInit, new ISignExecutor[]{executor});
        } else {
            // Raised when none of the cached ids match a stored bill of this entity.
            throw new KDBizException(ResManager.loadKDString("未找到需要提交银企的记录",
                    "TransBillCommitBeSignPlugin_0", "tmc-fca-formplugin", new Object[0]));
        }
    }

}
