/*
 * Re-issues failed bank payments in one batch. prepareSignData rejects a batch that was already
 * repaid, then in a new transaction marks each original bill REPAY through a guarded SQL update.
 * It saves the originals, clones each one and saves the clones, returning the saved clone ids.
 * doSignOperation runs submit or audit on those ids, and doSignOperateSuccess maps signed clones
 * back to their originals to send flagged clones to commitbe. targetBillList and sourceType are
 * filled in prepareSignData and read by the later calls.
 */
package kd.tmc.bei.formplugin.sign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.helper.BankBillCloneHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.sign.ISignExecutor;

public class RepaySignExecutor implements ISignExecutor {
    private static Log logger = LogFactory.getLog(RepaySignExecutor.class);
    private String entityName;
    private List<DynamicObject> bankBillList;
    /**
     * Copied into a HashSet, so duplicate ids collapse and lookups in the success step are cheap.
     */
    private Set<Object> needCommitBeIdList;
    /**
     * true selects "submit" as the sign operation and false selects "audit"; the flag is also
     * passed to every clone helper.
     */
    private boolean isBankBillAudit;
    /**
     * Set inside the clone loop, so for bank pay bills the last bill's srcbilltype wins; it stays
     * null if prepareSignData never ran.
     */
    private String sourceType;
    /**
     * Holds the unsaved clones, then the reloaded saved clones once the save reports any success.
     */
    private List<DynamicObject> targetBillList;
    private StringBuilder errorMessage = new StringBuilder();

    public RepaySignExecutor(List<DynamicObject> bankBillList, String entityName, List<Object> needCommitBeIdList, boolean isBankBillAudit){
        this.bankBillList = bankBillList;
        this.entityName = entityName;
        this.needCommitBeIdList = new HashSet<>(needCommitBeIdList);
        this.isBankBillAudit = isBankBillAudit;
    }

    @Override
    public List<Object> prepareSignData() {
        //检查是否已经重付过
        DynamicObject[] targetBillArr = BusinessDataServiceHelper.load(this.entityName,"tempstatus",
                new QFilter[]{new QFilter("lastsourcebillid", "in", bankBillList.stream().map(DataEntityBase::getPkValue).toArray())});
        // Any existing bill of this entity whose lastsourcebillid points at a bill in the batch
        // means a repay already happened. In that case the whole batch is rejected.
        if(targetBillArr.length > 0){
            throw new KDBizException(ResManager.loadKDString("已有失败重付单据, 不允许再次失败重付。",
                    "RepaySignExecutor_2", "tmc-bei-formplugin", new Object[0]));
        }

        for (DynamicObject bankBill : this.bankBillList) {
            // These in-memory changes are persisted only by the save inside the transaction below.
            bankBill.set("billstatus", BillStatusEnum.REPAY.getValue());
            //payunique 取单据自身的 FID
            bankBill.set("payunique", bankBill.getPkValue());
        }
        // Runs in its own new transaction. Any exception marks it for rollback and is rethrown, so
        // the status update, the original save and the clone save succeed or fail together.
        try(TXHandle handle = TX.requiresNew()){
        try {

            // Assumes a non-empty batch whose bills all share one type; the table name comes from
            // the first bill. An empty batch throws here and rolls back.
            String tableName = bankBillList.get(0).getDynamicObjectType().getAlias();
            // Bank pay bills keep their payment state in fbankpaystate, while the other supported
            // entities use fpaystate.
            String payStatusAlias = "bei_bankpaybill".equals(entityName) ? "fbankpaystate" : "fpaystate";
            // Primary keys must be Long, or the cast fails and the transaction rolls back.
            List<Long> idList = bankBillList.stream().map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
            //仅将已审核且支付状态为 TF 或 PS 的单据更新为重付状态
            String sql = "update " + tableName + " set fbillstatus = ? "
                    + "where fid in (" + TmcBusinessBaseHelper.idListToString(idList)
                    + ") and fbillstatus = ? and (" + payStatusAlias + " = ? or " + payStatusAlias + " = ?)";

            // With a single parameter set, executeBatch returns one row count, which is read in
            // the next check.
            int[] result = DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(new Object[]{BillStatusEnum.REPAY.getValue(),
                    BillStatusEnum.AUDIT.getValue(), BeBillStatusEnum.TF.getValue(), BeBillStatusEnum.PS.getValue()}));
            // Every id must match the guard. For example, 3 ids where one bill is no longer
            // audited or is not in TF/PS update 2 rows, and 2 ≠ 3 aborts and rolls back.
            if (result.length < 1 || result[0] != idList.size()) {
                throw new KDBizException(ResManager.loadKDString("单据状态已更新，请刷新最新状态再进行后续操作。", "GenerateBankPayBillService_1", "tmc-bei-business", new Object[0]));
            }
            // Saves the originals so the payunique set above is persisted along with the status.
            SaveServiceHelper.save(this.bankBillList.toArray(new DynamicObject[0]));
            this.targetBillList = new ArrayList<>(this.bankBillList.size());

            for (DynamicObject bankBill : bankBillList) {
                boolean isCommitBe = this.needCommitBeIdList.contains(bankBill.getPkValue());
                DynamicObject billClone;
                // Chooses the clone helper and source type from the entity; an unsupported entity
                // throws inside the try and rolls everything back.
                if ("bei_bankpaybill".equals(this.entityName)) {
                    billClone = BankBillCloneHelper.cloneBankPayBill(bankBill, isCommitBe, isBankBillAudit);
                    this.sourceType = bankBill.getString("srcbilltype");
                } else if("bei_bankagentpay".equals(this.entityName)) {
                    billClone = BankBillCloneHelper.cloneBankAgentBill(bankBill, isCommitBe, this.isBankBillAudit);
                    this.sourceType = "cas_agentpaybill";
                } else if("bei_banktransupbill".equals(this.entityName) || "bei_banktransdownbill".equals(this.entityName)) {
                    billClone = BankBillCloneHelper.cloneBankTransBill(bankBill, isCommitBe, this.isBankBillAudit);
                    this.sourceType = "bei_banktransupbill".equals(this.entityName) ? "fca_transupbill" : "fca_transdownbill";
                } else {
                    throw new IllegalArgumentException(ResManager.loadKDString("不支持的单据类型。", "RepaySignExecutor_0", "tmc-bei-formplugin", new Object[0]));
                }

                // Clones get -1 while each original carries its own id as payunique.
                billClone.set("payunique", -1L);
                this.targetBillList.add(billClone);
            }

            OperateOption option = OperateOption.create();
            option.setVariableValue("srcEntityNumber", this.sourceType);
            // The source entity number is passed so the save operation can tell where the clones
            // came from.
            OperationResult opResult = TmcOperateServiceHelper.execOperate("save", this.entityName, this.targetBillList.toArray(new DynamicObject[0]), option);
            List<Object> successPkIdList= opResult.getSuccessPkIds();
            // With no successful ids, targetBillList keeps the unsaved clones and the null or
            // empty result is returned unchanged.
            if(successPkIdList != null && successPkIdList.size() > 0){
                this.targetBillList = Arrays.asList(TmcDataServiceHelper.load(successPkIdList.toArray(), this.targetBillList.get(0)
                        .getDataEntityType()));
            }
            return successPkIdList;
        } catch (Exception e) {
            logger.error(e);
            handle.markRollback();
            throw e;
        }
    }
    }

    @Override
    public String getId() {
        // Matches the operation chosen in doSignOperation.
        return this.isBankBillAudit ? "submit" : "audit";
    }

    @Override
    public OperationResult doSignOperation(List<Object> dataIdList, OperateOption option) {
        // Null when prepareSignData has not run on this instance; the clones are then loaded from
        // the given ids.
        if (this.targetBillList == null) {
            DynamicObject[] bankBillArr = BusinessDataServiceHelper.load(dataIdList.toArray(), EntityMetadataCache.getDataEntityType(this.entityName));
            this.targetBillList = new ArrayList<>();
            targetBillList.addAll(Arrays.asList(bankBillArr));
        }

        String signOp = this.isBankBillAudit ? "submit" : "audit";
        option.setVariableValue("srcEntityNumber", this.sourceType);
        return TmcOperateServiceHelper.execOperateWithoutThrow(signOp, this.entityName, dataIdList.toArray(), option);
    }

    @Override
    public void doSignOperateSuccess(List<Object> successIdList) {
        // Keeps the signed clones and maps each to its original through lastsourcebillid, dropping
        // unmatched clones and duplicate originals.
        DynamicObject[] successSourceBillList = this.targetBillList.stream()
                .filter(o -> successIdList.contains(o.getPkValue()))
                .map(o -> this.bankBillList.stream().filter(t -> t.getPkValue().equals(o.get("lastsourcebillid"))).findFirst()
                        .orElse(null))
                .filter(Objects::nonNull)
                .distinct()
                .toArray(DynamicObject[]::new);

        // Maps the originals flagged for commit back to their clone ids. For example, clone 201 of
        // original 101 is signed and 101 is flagged, so commitbe runs on 201.
        Object[] needCommitBeBankIdArr = Arrays.stream(successSourceBillList)
                        .filter(o -> this.needCommitBeIdList.contains(o.getPkValue()))
                        .map(o -> this.targetBillList.stream().filter(t -> t.get("lastsourcebillid").equals(o.getPkValue())).findFirst()
                                .orElse(null))
                        .filter(Objects::nonNull)
                        .distinct()
                        .map(DataEntityBase::getPkValue)
                        .toArray();

        // commitbe is skipped when no signed clone is flagged.
        if (needCommitBeBankIdArr.length > 0) {
            TmcOperateServiceHelper.execOperate("commitbe", this.entityName, needCommitBeBankIdArr, OperateOption.create());
        }
    }

    /**
     * Nothing is undone here; the REPAY status and the saved clones from prepareSignData remain.
     */
    @Override
    public void doSignOperateFailed(Exception e) {

    }

    @Override
    public String getErrorMessage() {
        // Returns null rather than an empty string while no error text has been collected.
        return errorMessage.length() > 0 ? errorMessage.toString() : null;
    }
}
