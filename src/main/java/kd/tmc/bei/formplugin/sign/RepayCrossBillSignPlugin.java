/*
 * Runs the "repay" signing flow on a bill list and lets the base class group the selected bills.
 * getOpName and getOrgPropName give the base class the operation key and the "company"
 * organisation property. getSignExecutors turns the submit and audit groups into at most two
 * RepaySignExecutors that share one commit-to-bank id list. The operation hooks reject an empty
 * success list and otherwise start sign with the successful ids.
 */
package kd.tmc.bei.formplugin.sign;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.sign.CommitBeCrossBillSignBasePlugin;
import kd.tmc.fbp.common.sign.ISignExecutor;
import kd.tmc.fbp.common.sign.ISignInvoker;

/**
 * 重付签名
 */
public class RepayCrossBillSignPlugin extends CommitBeCrossBillSignBasePlugin implements ISignInvoker {
    public static final String OP_NAME = "repay";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        if (OP_NAME.equals(op.getOperateKey())) {
            // Only the repay key gets the batch size variable set to "0".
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
            // The negated isNotEmpty rejects both a null and an empty success list, throwing the
            // decoded operation errors.
            if (!CollectionUtils.isNotEmpty(successIdList)) {
                throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
            }
            this.sign(successIdList);
        }
    }

    protected void onSignSuccess(String errMsg){
        this.getView().showSuccessNotification(ResManager.loadKDString("失败重付成功。",
                "BankTransRepayCrossBillSignPlugin_1", "tmc-bei-formplugin", new Object[0]));
        // Reloads the list control so repaid rows show their new status.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    @Override
    protected String getOpName() {
        return OP_NAME;
    }

    @Override
    protected String getOrgPropName() {
        // Names the bill property that holds the organisation, as the base class requires.
        return "company";
    }

    @Override
    protected List<ISignExecutor> getSignExecutors(List<DynamicObject> auditPayBillList, List<DynamicObject> submitPayBillList, List<Object> needCommitBeIdList) {
        List<ISignExecutor> executors = new ArrayList<>();
        if (submitPayBillList.size() > 0) {
            executors.add(new RepaySignExecutor(submitPayBillList, this.getEntityName(), needCommitBeIdList,true));
        }
        if(auditPayBillList.size() > 0) {
            executors.add(new RepaySignExecutor(auditPayBillList, this.getEntityName(), needCommitBeIdList,false));
        }
        return executors;
    }
}
