/*
 * Runs a two-step manual match between selected receipt or payment details and one business bill.
 * verifySameOrg cancels the operation beforehand when the selection spans organisations.
 * bizBillMatchDetail checks that the listed fields agree across the details, finds candidate
 * bills, stores the chosen match as JSON in the page cache and asks the user to confirm.
 * confirmBizBillMatchDetail takes and removes that cache entry, reloads the details, rechecks the
 * bill with the same filters plus its id, then posts each detail to it and records the first
 * detail as the bill's source.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.service.WorkBenchService;

/**
 * 交易明细与业务单据的手工匹配
 * <p>
 * 所选明细（同一组织，匹配字段相同）与一张业务单据匹配：单据的组织、银行账户、币别与明细相同，金额等于明细合计，
 * 且不是由交易明细生成的单据。用户确认后，明细记入该单据并置为已确认，单据记下源明细。
 */
public class DetailManualMatchHelper {
    /**
     * One key per page, so a newer match request overwrites any pending one before it is
     * confirmed.
     */
    private static final String CACHE_KEY = "manualmatch";

    /**
     * 所选明细属于不同组织时提示并取消操作
     */
    public static void verifySameOrg(ListSelectedRowCollection rows, String entity, IFormView view, BeforeDoOperationEventArgs args) {
        // Counts distinct company ids among the selected rows. For example, two rows from one
        // company and one row from another give 2, which cancels the operation.
        long orgCount = QueryServiceHelper.query(entity, "company", new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray()).stream()
                .map(row -> row.getLong("company")).distinct().count();
        if (orgCount > 1) {
            view.showTipNotification(ResManager.loadKDString("所选交易明细属于不同的组织，请选择同一组织的交易明细进行手工匹配。", "DetailManualMatchHelper_0", "tmc-bei-business"));
            args.setCancel(true);
        }
    }

    /**
     * 找与所选明细匹配的业务单据，请用户确认（CONFIRM_MANUALMATCH）
     *
     * @param fields 明细须相同、单据须与之相同的字段
     */
    public static void bizBillMatchDetail(IFormView view, AfterDoOperationEventArgs args, ListSelectedRowCollection rows, IFormPlugin plugin,
                                          String entityId, String fields) {
        // Does nothing when the operation failed or when no rows are selected.
        if (!args.getOperationResult().isSuccess() || rows.isEmpty()) {
            return;
        }
        DynamicObject[] details = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(entityId));
        for (String field : fields.split(",")) {
            // A field with more than one distinct value among the details stops the match.
            // Reference fields are compared by primary key via value().
            if (Arrays.stream(details).map(detail -> value(detail, field)).distinct().count() > 1) {
                view.showTipNotification(ResManager.loadKDString("所选交易明细的组织、银行账户、币别须相同。", "DetailManualMatchHelper_1", "tmc-bei-business"));
                return;
            }
        }
        // The bill filters take field values from the first detail, which is valid only because
        // the loop above proved that all details agree on them.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billEntity(entityId), "id,billno", billFilters(details, entityId, fields));
        if (bills.length == 0) {
            view.showTipNotification(ResManager.loadKDString("没有组织、银行账户、币别相同且金额等于所选交易明细合计的业务单据。", "DetailManualMatchHelper_2", "tmc-bei-business"));
            return;
        }
        Map<String, Object> match = new HashMap<>();
        match.put("entity", entityId);
        match.put("details", Arrays.asList(rows.getPrimaryKeyValues()));
        // When several bills qualify, the first one returned by the load is proposed.
        match.put("bill", bills[0].getPkValue());
        view.getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(match));
        view.showConfirm(String.format(ResManager.loadKDString("所选%s笔交易明细将与业务单据“%s”匹配，是否继续？", "DetailManualMatchHelper_3", "tmc-bei-business"),
                details.length, bills[0].getString("billno")), MessageBoxOptions.YesNo, new ConfirmCallBackListener("CONFIRM_MANUALMATCH", plugin));
    }

    /**
     * 用户确认后匹配：单据仍满足匹配条件时，明细记入单据并置为已确认
     */
    public static void confirmBizBillMatchDetail(IFormView view, MessageBoxClosedEvent event, String fields) {
        String cached = view.getPageCache().get(CACHE_KEY);
        // A missing entry, for example one already consumed by an earlier callback, ends the
        // method without changes.
        if (cached == null) {
            return;
        }
        // The entry is removed before any work, so a repeated callback cannot apply the same match
        // twice.
        view.getPageCache().remove(CACHE_KEY);
        Map<?, ?> match = SerializationUtils.fromJsonString(cached, Map.class);
        String entityId = (String) match.get("entity");
        DynamicObject[] details = BusinessDataServiceHelper.load(((List<?>) match.get("details")).toArray(), EntityMetadataCache.getDataEntityType(entityId));
        List<QFilter> filters = new ArrayList<>(Arrays.asList(billFilters(details, entityId, fields)));
        // Rechecks that the chosen bill still meets every condition, since amounts or sources may
        // have changed while the dialog was open.
        filters.add(new QFilter("id", "=", match.get("bill")));
        DynamicObject[] bills = BusinessDataServiceHelper.load(billEntity(entityId), "id,billno,sourcebilltype,sourcebillid", filters.toArray(new QFilter[0]));
        if (bills.length == 0) {
            view.showTipNotification(ResManager.loadKDString("业务单据已不满足匹配条件，请重新匹配。", "DetailManualMatchHelper_4", "tmc-bei-business"));
            return;
        }
        for (DynamicObject detail : details) {
            WorkBenchService.markPosted(detail, billEntity(entityId), bills[0]);
        }
        // Details are saved before the bill. Each detail gets a posted entry pointing at the bill
        // and an accounted status.
        SaveServiceHelper.save(details);
        bills[0].set("sourcebilltype", entityId);
        // Only the first detail's id is recorded as the source, even though every detail is posted
        // to the bill.
        bills[0].set("sourcebillid", details[0].getPkValue());
        SaveServiceHelper.save(bills);
        view.showSuccessNotification(ResManager.loadKDString("手工匹配成功。", "DetailManualMatchHelper_5", "tmc-bei-business"));
        view.invokeOperation("refresh");
    }

    private static String billEntity(String entityId) {
        // Any entity other than bei_intelpay maps to the receipt bill.
        return "bei_intelpay".equals(entityId) ? "cas_paybill" : "cas_recbill";
    }

    /**
     * 单据与明细相同的字段、金额等于明细合计、不是由交易明细生成
     */
    private static QFilter[] billFilters(DynamicObject[] details, String entityId, String fields) {
        boolean pay = "bei_intelpay".equals(entityId);
        List<QFilter> filters = new ArrayList<>();
        for (String field : fields.split(",")) {
            // Maps detail fields to bill fields: company becomes org, accountbank becomes
            // payeracctbank for payments, and every other field keeps its name.
            String billField = "company".equals(field) ? "org" : "accountbank".equals(field) && pay ? "payeracctbank" : field;
            filters.add(new QFilter(billField, "=", value(details[0], field)));
        }
        // Payments sum debitamount and receipts sum creditamount. For example, payment details of
        // 100 and 250 require a bill actpayamt of 350.
        BigDecimal amount = Arrays.stream(details).map(detail -> detail.getBigDecimal(pay ? "debitamount" : "creditamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        filters.add(new QFilter(pay ? "actpayamt" : "actrecamt", "=", amount));
        // Reuses the source-type list from AutoMatchHelper, so bills created from details never
        // qualify in either matcher.
        filters.add(new QFilter("sourcebilltype", "not in", AutoMatchHelper.DETAIL_SOURCES));
        return filters.toArray(new QFilter[0]);
    }

    private static Object value(DynamicObject detail, String field) {
        Object value = detail.get(field);
        // Reference values are reduced to their primary key so they can be compared with equals
        // and used in filters; any other value is returned unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
