/*
 * Matches selected receipt or payment transaction details to business bills using the enabled
 * smart-match rules of the given business types. Each detail tries the rules in load order.
 * findBill queries the rule's bill entity for bills whose mapped fields equal the detail's values
 * and whose source type is not one of DETAIL_SOURCES. A set of already taken bills, shared across
 * the whole call, stops two details from claiming the same bill. Each match becomes one
 * cas_autocalresult record, and all records are saved in a single call at the end.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;

/**
 * 交易明细与业务单据的智能匹配
 * <p>
 * 按启用的智能匹配规则（cas_smartmatch，业务类型在所给之列）：规则的业务单据（billentity）中，各匹配字段
 * （分录：明细字段 detailfield = 单据字段 billfield）与明细相同、且不是由交易明细生成的单据，与明细匹配；
 * 一张单据只匹配一笔明细。每笔匹配记一条匹配结果（cas_autocalresult：本次操作编号，匹配的单据，分录为明细）。
 */
public class AutoMatchHelper {
    /**
     * 由交易明细（或认领）生成业务单据的源单类型
     */
    static final String[] DETAIL_SOURCES = {"bei_intelrec", "bei_intelpay", "bei_transdetail", "bei_transdetail_cas", "cas_claimcenterbill"};

    /**
     * Wraps the single business type in a one-element list and delegates, so both overloads behave
     * the same.
     */
    public static boolean autoMatch(ListSelectedRowCollection rows, MatchBizTypeEnum bizType, String opNumber, String direction) {
        return autoMatch(rows, Collections.singletonList(bizType), opNumber, direction);
    }

    /**
     * @param direction rec：收款明细，pay：付款明细
     * @return 是否有匹配
     */
    public static boolean autoMatch(ListSelectedRowCollection rows, List<MatchBizTypeEnum> bizTypes, String opNumber, String direction) {
        List<String> types = bizTypes.stream().map(MatchBizTypeEnum::getValue).collect(Collectors.toList());
        DynamicObject[] rules = BusinessDataServiceHelper.load("cas_smartmatch", "id,biztype,billentity,entryentity",
                new QFilter[]{new QFilter("enable", "=", true), new QFilter("biztype", "in", types)});
        // Any direction other than "pay", including null, loads the details as receipt details.
        String entity = "pay".equals(direction) ? "bei_intelpay" : "bei_intelrec";
        DynamicObject[] details = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(entity));
        Set<String> matchedBills = new HashSet<>();
        List<DynamicObject> results = new ArrayList<>();
        // Details are matched in load order, so where two details fit the same bill, the earlier
        // one claims it.
        for (DynamicObject detail : details) {
            for (DynamicObject rule : rules) {
                DynamicObject bill = findBill(detail, rule, matchedBills);
                if (bill != null) {
                    DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cas_autocalresult");
                    result.set("number", opNumber);
                    result.set("name", bill.getString("billno"));
                    result.set("bizbilltype", rule.getString("billentity"));
                    result.set("bizbillid", bill.getPkValue());
                    result.getDynamicObjectCollection("entryentity").addNew().set("billid", detail.getPkValue());
                    results.add(result);
                    // Stops at the first rule that yields a bill, so each detail gets at most one
                    // result record.
                    break;
                }
            }
        }
        // Saves even when nothing matched, which passes an empty array. The method returns true
        // only when at least one result was built.
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        return !results.isEmpty();
    }

    private static DynamicObject findBill(DynamicObject detail, DynamicObject rule, Set<String> matchedBills) {
        String billEntity = rule.getString("billentity");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("sourcebilltype", "not in", DETAIL_SOURCES));
        for (DynamicObject field : rule.getDynamicObjectCollection("entryentity")) {
            Object value = detail.get(field.getString("detailfield"));
            // A reference field value is reduced to its primary key before comparison; for
            // example, an account object on the detail is compared by its id.
            filters.add(new QFilter(field.getString("billfield"), "=", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load(billEntity, "id,billno", filters.toArray(new QFilter[0]))) {
            // Set.add returns false for a key seen earlier in this call, such as
            // "cas_recbill#1001", so a taken bill is skipped and the next candidate is tried.
            // Results saved by earlier calls are not consulted.
            if (matchedBills.add(billEntity + "#" + bill.getPkValue())) {
                return bill;
            }
        }
        // Returns null when no bill passes the filters or when every candidate was already taken
        // in this call.
        return null;
    }
}
