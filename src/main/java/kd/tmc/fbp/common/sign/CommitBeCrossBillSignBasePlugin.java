/*
 * Base list plugin that runs signing for bills an operation has just succeeded on. sign stores the
 * ids in the page cache and starts a SignHandler. createHandler reloads those bills, splits them
 * by the organisation's sign-step parameter and asks getSignExecutors, which subclasses override,
 * for the executors. When the signing form closes, closedCallBack rebuilds the handler from the
 * same cached ids, so sign must run before the callback.
 */
package kd.tmc.fbp.common.sign;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 提交银企跨单据签名列表插件基类：操作成功的单据记入页面缓存，按组织参数分成提交时签名和审核时签名两类，
 * 由签名执行器准备、签名并执行，签名结果交回 onSignSuccess
 */
public class CommitBeCrossBillSignBasePlugin extends AbstractTmcBillBaseList implements ISignInvoker {
    /**
     * 组织参数：操作的签名环节（signstep_操作，值 submit 为提交时签名，否则审核时签名）
     */
    private static final String PARAM_SIGNSTEP = "signstep_";

    /**
     * 对操作成功的单据发起签名
     */
    protected void sign(List<Object> idList) {
        // The ids are kept as JSON in the page cache because createHandler reads them again,
        // including on the later close callback.
        this.getPageCache().put("_KEY_SUCCESSIDLIST_", SerializationUtils.toJsonString(idList));
        this.createHandler(true).sign();
    }

    protected String getEntityName() {
        // The entity comes from the list control billlistap, so the page must contain that
        // control.
        BillList billList = this.getControl("billlistap");
        return billList.getEntityId();
    }

    /**
     * 需要签名的操作
     */
    protected String getOpName() {
        return "commitbe";
    }

    /**
     * 单据上的组织属性
     */
    protected String getOrgPropName() {
        return "org";
    }

    /**
     * 按审核时签名、提交时签名的单据创建签名执行器
     */
    protected List<ISignExecutor> getSignExecutors(List<DynamicObject> auditBillList, List<DynamicObject> submitBillList, List<Object> needCommitBeIdList) {
        // The base returns no executors; subclasses supply them.
        return new ArrayList<>();
    }

    /**
     * 有单据签名操作成功后
     */
    protected void onSignSuccess(String errMsg) {
    }

    /**
     * 页面缓存中的单据按组织的签名环节分类；付款账户开通银企接口的单据需提交银企
     */
    @Override
    public SignHandler createHandler(boolean isInit) {
        String entityName = this.getEntityName();
        // The cached ids are turned into strings and parsed to long before the bills are loaded.
        List<Object> idList = SerializationUtils.fromJsonString(this.getPageCache().get("_KEY_SUCCESSIDLIST_"), List.class);
        DynamicObject[] bills = BusinessDataServiceHelper.load(idList.stream().map(Object::toString).map(Long::valueOf).toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        String appId = this.getView().getFormShowParameter().getAppId();
        List<DynamicObject> auditBillList = new ArrayList<>();
        List<DynamicObject> submitBillList = new ArrayList<>();
        List<Object> needCommitBeIdList = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // The parameter key is signstep_ plus the operation name, signstep_commitbe by
            // default, read for the bill's organisation in the form's app.
            Object signStep = TmcParameterHelper.getAppParameter(appId, bill.getLong(this.getOrgPropName() + "_id"), PARAM_SIGNSTEP + this.getOpName());
            // Only the exact value submit goes to the submit list; any other value, null included,
            // goes to the audit list.
            if ("submit".equals(signStep)) {
                submitBillList.add(bill);
            } else {
                auditBillList.add(bill);
            }
            // Apart from the sign step, bills whose payment account has the bank interface set are
            // also listed for commit.
            if (bill.getBoolean("accountbank.issetbankinterface")) {
                needCommitBeIdList.add(bill.getPkValue());
            }
        }
        List<ISignExecutor> executors = this.getSignExecutors(auditBillList, submitBillList, needCommitBeIdList);
        return new SignHandler(this.getView(), this, isInit, executors.toArray(new ISignExecutor[0]));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (SignHandler.ACTION_SIGN.equals(evt.getActionId())) {
            // isInit false marks the return trip, and the form's return data is passed to
            // afterSign.
            this.createHandler(false).afterSign((String) evt.getReturnData());
        }
    }

    @Override
    public void signSuccess(String errMsg) {
        this.onSignSuccess(errMsg);
    }

    @Override
    public void signFailed(String errMsg) {
        this.getView().showErrorNotification(errMsg);
    }
}
