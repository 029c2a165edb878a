/*
 * Generates business bills from receipt or payment transaction details, one detail at a time. In
 * rule mode, enabled rules of the matching direction are loaded once and the first rule whose
 * conditions the detail row meets is used. In hand mode, the values come from the operation's JSON
 * option. The bill is pushed from the detail, the detail is marked posted and saved, and success
 * or failure is recorded per detail in the shared OperationResult.
 */
package kd.tmc.bei.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/**
 * 工作台生单：交易明细下推生成业务单据（收款明细生成收款单，付款明细生成付款单）
 * <p>
 * 按规则生单（rule）取明细满足其条件（分录：字段 field = 值 value）的第一条启用的到账规则（cas_recpayrule）；
 * 手工生单（hand）以手工录入的信息（操作参数 returnDataByOpHand）为单据赋值。生成的单据记入明细的入账分录，
 * 明细置为已确认。
 */
public class WorkBenchService {
    /**
     * @param ids        交易明细
     * @param entity     bei_intelrec 或 bei_intelpay
     * @param result     成功的明细及其生成的单据号、失败的明细及原因
     * @param handleBill 手工生单的处理方式
     * @param mode       rule：按规则生单，hand：手工生单
     */
    public void execute(Object[] ids, String entity, OperationResult result, OperateOption option, String handleBill, String mode) {
        // Any entity other than bei_intelpay is handled as a receipt: direction rec, bill entity
        // cas_recbill.
        boolean pay = "bei_intelpay".equals(entity);
        String billEntity = pay ? "cas_paybill" : "cas_recbill";
        // A null rules array means hand mode; any mode other than "rule" takes the hand path.
        DynamicObject[] rules = "rule".equals(mode) ? BusinessDataServiceHelper.load("cas_recpayrule", "id,entryentity",
                new QFilter[]{new QFilter("enable", "=", true), new QFilter("direction", "=", pay ? "pay" : "rec")}) : null;
        for (DynamicObject detail : BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity))) {
            Map<String, Object> values = new HashMap<>();
            if (rules != null) {
                DynamicObject rule = matchRule(detail, entity, rules);
                if (rule == null) {
                    result.addErrorInfo(error(detail.getPkValue(), String.format(ResManager.loadKDString("交易明细“%s”没有满足条件的到账规则。",
                            "WorkBenchService_0", "tmc-bei-business"), detail.getString("billno"))));
                    // A detail with no rule is reported and skipped; the remaining details are
                    // still processed.
                    continue;
                }
                values.put("recpayrule", rule.getPkValue());
            } else {
                // The hand values are parsed again for every detail; the handleBill key is removed
                // so it is not written to the bill.
                values.putAll(SerializationUtils.fromJsonString(option.getVariableValue("returnDataByOpHand"), Map.class));
                values.remove("handleBill");
            }
            // These fixed values are put after the hand input, so they override any fields of the
            // same name in it.
            values.put("billstatus", BillStatusEnum.SAVE.getValue());
            values.put("sourcebilltype", entity);
            values.put("sourcebillid", detail.getPkValue());
            try {
                // Only KDBizException is caught, so one failing detail is reported and the loop
                // continues. Any other exception ends the whole run.
                DynamicObject bill = TmcBotpHelper.push(entity, detail.getPkValue(), billEntity, values);
                markPosted(detail, billEntity, bill);
                // Each detail is saved right after its bill is pushed, so details processed before
                // a later failure stay posted.
                SaveServiceHelper.save(new DynamicObject[]{detail});
                result.getSuccessPkIds().add(detail.getPkValue());
                result.getBillNos().put(detail.getPkValue(), bill.getString("billno"));
            } catch (KDBizException e) {
                result.addErrorInfo(error(detail.getPkValue(), e.getMessage()));
            }
        }
    }

    private static DynamicObject matchRule(DynamicObject detail, String entity, DynamicObject[] rules) {
        for (DynamicObject rule : rules) {
            // Queries for this detail's id together with every condition of the rule, so a rule
            // matches only when the stored row satisfies all of them. Rules are tried in load
            // order and the first hit wins.
            QFilter filter = new QFilter("id", "=", detail.getPkValue());
            for (DynamicObject condition : rule.getDynamicObjectCollection("entryentity")) {
                filter.and(new QFilter(condition.getString("field"), "=", condition.get("value")));
            }
            if (!QueryServiceHelper.query(entity, "id", filter.toArray()).isEmpty()) {
                return rule;
            }
        }
        return null;
    }

    /**
     * 明细记入已生成（或已匹配）的单据，置为已确认
     */
    public static void markPosted(DynamicObject detail, String billEntity, DynamicObject bill) {
        // Appends a row to the posted-bill entries, so earlier rows are kept. The header bill
        // number holds the latest bill.
        DynamicObject row = detail.getDynamicObjectCollection("recedbillentry").addNew();
        row.set("e_recedbilltype", billEntity);
        row.set("e_recedbillid", bill.getPkValue());
        row.set("e_recedbillnumber", bill.getString("billno"));
        detail.set("recedbillnumber", bill.getString("billno"));
        detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
    }

    /**
     * Builds an Error-level entry keyed by the detail's primary key, so the caller can tie each
     * message to its row.
     */
    private static OperateErrorInfo error(Object pk, String message) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setLevel(ErrorLevel.Error);
        error.setPkValue(pk);
        error.setMessage(message);
        return error;
    }
}
