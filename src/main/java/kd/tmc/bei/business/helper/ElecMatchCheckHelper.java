/*
 * Helpers for electronic receipts and their matching transaction details. They classify file-only
 * receipts, back-fill empty receipt fields from a detail and flag bills as having a receipt.
 * getAllElecRecord builds a daily count and amount comparison per account and currency. It reuses
 * BalanceCheckErrorHelper's grouping and key selection, so the keys and their order match the
 * balance report.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子回单与交易明细匹配、核对
 */
public class ElecMatchCheckHelper {
    /**
     * 文件类回单：有影像文件、借贷金额都为零
     */
    public static boolean checkReceiptIsFile(DynamicObject receipt) {
        // A file flag alone is not enough: any non-zero debit or credit makes the receipt a normal
        // one.
        return receipt.getBoolean("fileflag") && receipt.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) == 0
                && receipt.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 回单为空的字段取匹配的交易明细的值
     */
    public static void setFieldValue(DynamicObject tran, DynamicObject receipt) {
        for (String field : new String[]{"company", "bank", "bizdate", "bizrefno", "detailid", "biztype"}) {
            // Fields that already hold a value on the receipt are kept; only fields that EmptyUtil
            // treats as empty are copied from the detail.
            if (EmptyUtil.isEmpty(receipt.get(field))) {
                receipt.set(field, tran.get(field));
            }
        }
    }

    /**
     * 业务单据（付款单）是否已取得回单：匹配后标记为已取得，取消时清除
     */
    public static void setBizBillGetReceipt(String entityName, Set<Long> billIds, boolean cancel) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id,isgetreceipt", new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            // cancel=true sets the flag to false and cancel=false sets it to true. Ids with no
            // matching bill are simply not loaded.
            bill.set("isgetreceipt", !cancel);
        }
        SaveServiceHelper.save(bills);
    }


    /**
     * 某日各账户、币别的交易明细与电子回单的笔数、已匹配笔数、借贷合计及差额（明细或回单有数据的），
     * 账户回单功能预计开通日期之前的日期不核对
     *
     * @param bizDate           日期
     * @param acctFilter        账户过滤条件（账户即acctMap）
     * @param acctAndDateFilter 账户及日期过滤条件（明细、回单）
     * @param acctMap           账户
     * @param acctPredictDate   账户的预计开通日期
     */
    public static List<Map<String, Object>> getAllElecRecord(Date bizDate, QFilter acctFilter, QFilter acctAndDateFilter,
                                                             Map<Object, DynamicObject> acctMap, Map<Long, Date> acctPredictDate) {
        Map<List<Object>, List<DynamicObject>> details = BalanceCheckErrorHelper.group(QueryServiceHelper.query("bei_transdetail",
                "accountbank,currency,debitamount,creditamount,ismatchereceipt", new QFilter[]{acctAndDateFilter}));
        Map<List<Object>, List<DynamicObject>> receipts = BalanceCheckErrorHelper.group(QueryServiceHelper.query("bei_elecreceipt",
                "accountbank,currency,debitamount,creditamount,ismatch", new QFilter[]{acctAndDateFilter}));
        // Keys come from either side, so a day with receipts but no details, or the reverse, still
        // produces a record.
        List<List<Object>> keys = BalanceCheckErrorHelper.checkKeys(details.keySet(), receipts.keySet(), bizDate, acctMap, acctPredictDate);

        List<Map<String, Object>> records = new ArrayList<>(keys.size());
        for (List<Object> key : keys) {
            DynamicObject acct = acctMap.get(key.get(0));
            List<DynamicObject> dayDetails = details.getOrDefault(key, new ArrayList<>());
            List<DynamicObject> dayReceipts = receipts.getOrDefault(key, new ArrayList<>());
            // The differences are detail totals minus receipt totals. For example, details debit
            // 500 and receipts debit 300 give 200.
            BigDecimal debitBalance = sum(dayDetails, "debitamount").subtract(sum(dayReceipts, "debitamount"));
            BigDecimal creditBalance = sum(dayDetails, "creditamount").subtract(sum(dayReceipts, "creditamount"));
            // Intact requires equal row counts and zero debit and credit differences. Equal sums
            // over different counts still give "M".
            boolean intact = dayDetails.size() == dayReceipts.size() && debitBalance.signum() == 0 && creditBalance.signum() == 0;

            Map<String, Object> record = new HashMap<>(32);
            record.put("company", acct.getLong("company.id"));
            record.put("accountbank", key.get(0));
            record.put("bank", acct.getLong("bank.id"));
            record.put("currency", key.get(1));
            record.put("bizdate", bizDate);
            record.put("detailcount", dayDetails.size());
            // Counts the rows already flagged as matched on each side; these counts do not affect
            // the check result.
            record.put("detailmatchcount", dayDetails.stream().filter(t -> t.getBoolean("ismatchereceipt")).count());
            record.put("detaildebittotal", sum(dayDetails, "debitamount"));
            record.put("detailcredittotal", sum(dayDetails, "creditamount"));
            record.put("eleccount", dayReceipts.size());
            record.put("elecmatchcount", dayReceipts.stream().filter(t -> t.getBoolean("ismatch")).count());
            record.put("elecdebittotal", sum(dayReceipts, "debitamount"));
            record.put("eleccredittotal", sum(dayReceipts, "creditamount"));
            record.put("debitbalance", debitBalance);
            record.put("creditbalance", creditBalance);
            record.put("checkresult", intact ? "C" : "M");
            record.put("checkresultdesc", intact ? new BeiBizResource().getIntact()
                    : ResManager.loadKDString("回单与流水不符", "ElecMatchCheckHelper_0", "tmc-bei-business"));
            records.add(record);
        }
        return records;
    }

    private static BigDecimal sum(List<DynamicObject> rows, String field) {
        // An empty list sums to zero, so a side with no rows contributes 0 to the totals and
        // differences.
        return rows.stream().map(t -> t.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
