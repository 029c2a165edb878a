/*
 * Pairs source and target records one to one. Each source, in load order, takes the first
 * remaining target that matches, and that target is then not available to later sources. Records
 * left unmatched on either side produce no result, and each result holds exactly one source id and
 * one target id.
 */
package kd.tmc.fbp.common.compare.api.impl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.compare.api.CompareApi;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 一对一匹配规则：组织、银行账户、币别、交易日期、借贷方向与金额相同；双方都有交易明细编号时编号也相同
 */
public class CompareApiImpl implements CompareApi {
    @Override
    public List<CompareResult> compare(List<Object> srcIds, List<Object> tarIds, String srcEntity, String tarEntity, String orgField) {
        String fields = "id," + orgField + ",accountbank,currency,debitamount,creditamount,bizdate,detailid";
        DynamicObject[] sources = BusinessDataServiceHelper.load(srcEntity, fields, new QFilter[]{new QFilter("id", "in", srcIds)});
        // The targets are copied into a mutable LinkedList so that each matched target can be
        // removed once claimed.
        List<DynamicObject> targets = new LinkedList<>();
        for (DynamicObject target : BusinessDataServiceHelper.load(tarEntity, fields, new QFilter[]{new QFilter("id", "in", tarIds)})) {
            targets.add(target);
        }
        List<CompareResult> results = new ArrayList<>();
        for (DynamicObject source : sources) {
            for (DynamicObject target : targets) {
                if (matches(source, target, orgField)) {
                    CompareResult result = new CompareResult();
                    result.getSrcIdSet().add(source.getPkValue());
                    result.getTarIdSet().add(target.getPkValue());
                    results.add(result);
                    // The removal inside the for-each is followed at once by break, so the
                    // iterator is never advanced after the change and no
                    // ConcurrentModificationException arises.
                    targets.remove(target);
                    break;
                }
            }
        }
        return results;
    }

    private static boolean matches(DynamicObject source, DynamicObject target, String orgField) {
        String sourceDetailId = source.getString("detailid");
        String targetDetailId = target.getString("detailid");
        // Amounts are compared with compareTo, so 100.0 and 100.00 match. Dates match on the day
        // alone and ignore the time, and a null bizdate on either side never matches. Detail ids
        // block a match only when both are present and differ.
        return source.getLong(orgField) == target.getLong(orgField)
                && source.getLong("accountbank") == target.getLong("accountbank")
                && source.getLong("currency") == target.getLong("currency")
                && source.getBigDecimal("debitamount").compareTo(target.getBigDecimal("debitamount")) == 0
                && source.getBigDecimal("creditamount").compareTo(target.getBigDecimal("creditamount")) == 0
                && source.getDate("bizdate") != null && target.getDate("bizdate") != null
                && DateUtils.formatString(source.getDate("bizdate"), "yyyyMMdd").equals(DateUtils.formatString(target.getDate("bizdate"), "yyyyMMdd"))
                && (EmptyUtil.isEmpty(sourceDetailId) || EmptyUtil.isEmpty(targetDetailId) || sourceDetailId.equals(targetDetailId));
    }
}
