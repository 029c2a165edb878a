/*
 * Builds one reconciliation record per account and currency for a single day. It loads that day's
 * balances, the latest earlier balance of each key and that day's transaction details. checkKeys
 * unions the keys and filters and orders them. For each key, the opening balance plus credits
 * minus debits is compared with the day's closing balance. group and checkKeys are package-visible
 * and are reused by the receipt check, so a change to their key shape or order affects both
 * reports.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.DetailCorrectTypeEnum;
import kd.tmc.bei.common.resource.BeiBizResource;

/**
 * 余额与交易明细核对：按账户、币别、日期，日初余额加当日收入减付出应等于日终余额
 */
public class BalanceCheckErrorHelper {

    /**
     * 某日各账户、币别的对账记录（余额或明细有数据的），账户银企查询功能预计开通日期之前的日期不核对
     *
     * @param bizDate           日期
     * @param acctFilter        账户过滤条件（账户即acctMap）
     * @param acctAndDateFilter 账户及日期过滤条件（余额、明细）
     * @param acctMap           账户
     * @param acctPredictDate   账户的预计开通日期
     */
    public static List<Map<String, Object>> getAllBalanceRecord(Date bizDate, QFilter acctFilter, QFilter acctAndDateFilter,
                                                                Map<Object, DynamicObject> acctMap, Map<Long, Date> acctPredictDate) {
        // Keyed by [account id, currency id]. A later row with the same key replaces an earlier
        // one.
        Map<List<Object>, DynamicObject> balances = new HashMap<>();
        for (DynamicObject balance : QueryServiceHelper.query("bei_bankbalance", "accountbank,currency,amount,lstbalance,datasource,modifytime",
                new QFilter[]{acctAndDateFilter})) {
            balances.put(key(balance), balance);
        }
        // 日初余额：此前最近一日的余额
        Map<List<Object>, DynamicObject> lstBalances = new HashMap<>();
        QFilter beforeFilter = new QFilter("accountbank.id", "in", new ArrayList<>(acctMap.keySet())).and("bizdate", "<", bizDate);
        // Rows come newest date first, so putIfAbsent keeps the most recent earlier day for each
        // key and ignores older ones.
        for (DynamicObject balance : QueryServiceHelper.query("bei_bankbalance", "accountbank,currency,bizdate,amount,datasource,modifytime",
                new QFilter[]{beforeFilter}, "bizdate desc")) {
            lstBalances.putIfAbsent(key(balance), balance);
        }
        Map<List<Object>, List<DynamicObject>> details = group(QueryServiceHelper.query("bei_transdetail",
                "accountbank,currency,debitamount,creditamount,modifytime", new QFilter[]{acctAndDateFilter}));
        // Only keys that have a balance or details that day are considered; keys with neither
        // produce no record.
        List<List<Object>> keys = checkKeys(balances.keySet(), details.keySet(), bizDate, acctMap, acctPredictDate);

        BeiBizResource resource = new BeiBizResource();
        List<Map<String, Object>> records = new ArrayList<>(keys.size());
        for (List<Object> key : keys) {
            DynamicObject acct = acctMap.get(key.get(0));
            BigDecimal debitTotal = BigDecimal.ZERO;
            BigDecimal creditTotal = BigDecimal.ZERO;
            Date detailTime = null;
            // When a key has a balance but no details, the loop is skipped: totals stay zero, the
            // count is 0 and detailtime stays null.
            List<DynamicObject> dayDetails = details.getOrDefault(key, new ArrayList<>());
            for (DynamicObject detail : dayDetails) {
                debitTotal = debitTotal.add(detail.getBigDecimal("debitamount"));
                creditTotal = creditTotal.add(detail.getBigDecimal("creditamount"));
                Date modifyTime = detail.getDate("modifytime");
                // Keeps the latest non-null modify time among the day's details.
                if (modifyTime != null && (detailTime == null || modifyTime.after(detailTime))) {
                    detailTime = modifyTime;
                }
            }
            DynamicObject balance = balances.get(key);
            // If no earlier day exists, the same-day balance row supplies its own lstbalance
            // field. If there is no balance row at all, the opening amount is zero.
            DynamicObject lstBalance = lstBalances.containsKey(key) ? lstBalances.get(key) : balance;
            BigDecimal lstAmount = lstBalance == null ? BigDecimal.ZERO
                    : lstBalance == balance ? balance.getBigDecimal("lstbalance") : lstBalance.getBigDecimal("amount");
            // Credits count as inflow. Example: credits 300 and debits 100 give 200. With an
            // opening balance of 1000 the expected close is 1200, and a stored amount of 1200
            // yields "C".
            BigDecimal amount = creditTotal.subtract(debitTotal);

            Map<String, Object> record = new HashMap<>(32);
            record.put("company", acct.getLong("company.id"));
            record.put("bank", acct.getLong("bank.id"));
            record.put("accountbank", key.get(0));
            record.put("currency", key.get(1));
            record.put("bizdate", bizDate);
            record.put("count", dayDetails.size());
            record.put("lstbalance", lstAmount);
            record.put("amount", amount);
            record.put("debittotal", debitTotal);
            record.put("credittotal", creditTotal);
            record.put("detailtime", detailTime);
            record.put("lstbalancetime", lstBalance == null ? null : lstBalance.getDate("modifytime"));
            record.put("lstdatasource", lstBalance == null ? null : lstBalance.getString("datasource"));
            // With no closing balance the record is marked "M" with the missing text, and the
            // balance, datasource and balancetime fields are left out.
            if (balance == null) {
                record.put("checkresult", "M");
                record.put("checkresultdesc", resource.getMissing());
            } else {
                record.put("balance", balance.getBigDecimal("amount"));
                record.put("datasource", balance.getString("datasource"));
                record.put("balancetime", balance.getDate("modifytime"));
                // compareTo ignores scale, so 1200.00 and 1200 count as equal.
                boolean intact = lstAmount.add(amount).compareTo(balance.getBigDecimal("amount")) == 0;
                record.put("checkresult", intact ? "C" : "M");
                record.put("checkresultdesc", intact ? resource.getIntact() : resource.getLost());
            }
            records.add(record);
        }
        return records;
    }

    /**
     * Both ids are boxed Long values. Lists compare by element equality, so two rows with the same
     * ids share a key.
     */
    private static List<Object> key(DynamicObject row) {
        return Arrays.asList(row.getLong("accountbank"), row.getLong("currency"));
    }

    /**
     * 按账户、币别分组
     */
    static Map<List<Object>, List<DynamicObject>> group(List<DynamicObject> rows) {
        // LinkedHashMap keeps first-seen order of keys. The output order is still set later by
        // checkKeys.
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            groups.computeIfAbsent(key(row), k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    /**
     * 两组数据中要核对的账户、币别，按账户顺序、币别排列：不在账户中的、账户功能预计开通日期之前的不核对
     */
    static List<List<Object>> checkKeys(Set<List<Object>> first, Set<List<Object>> second, Date bizDate,
                                        Map<Object, DynamicObject> acctMap, Map<Long, Date> acctPredictDate) {
        // Keys from the first set come first, then keys found only in the second set, so every key
        // appears once.
        List<List<Object>> keys = new ArrayList<>(first);
        second.stream().filter(k -> !first.contains(k)).forEach(keys::add);
        keys.removeIf(k -> {
            // The cast holds because key() always stores the account id as a Long.
            Date predictDate = acctPredictDate.get((Long) k.get(0));
            // Drops keys whose account is absent from acctMap, and dates strictly before the
            // predicted date. The predicted day itself is still checked.
            return acctMap.get(k.get(0)) == null || predictDate != null && bizDate.before(predictDate);
        });
        List<Object> acctIds = new ArrayList<>(acctMap.keySet());
        // Orders keys by the account's position in acctMap's iteration order, then by ascending
        // currency id. For example, with account order [7, 3], (3, 2) sorts after (7, 5), and (7,
        // 1) sorts before (7, 5).
        keys.sort((a, b) -> acctIds.indexOf(a.get(0)) != acctIds.indexOf(b.get(0)) ? acctIds.indexOf(a.get(0)) - acctIds.indexOf(b.get(0))
                : Long.compare((Long) a.get(1), (Long) b.get(1)));
        return keys;
    }

    /**
     * 缺失记录的核对结果说明按矫正类型取当前语言的文本
     */
    public static void setLangCheckDesc(DynamicObjectCollection records) {
        // Only the intact and lost-opening-balance correct types get new text; records with any
        // other type keep their stored description.
        BeiBizResource resource = new BeiBizResource();
        for (DynamicObject record : records) {
            String correctType = record.getString("correcttype");
            if (DetailCorrectTypeEnum.INTACT.getValue().equals(correctType)) {
                record.set("checkresultdesc", resource.getIntact());
            } else if (DetailCorrectTypeEnum.LOST_LST_BALANCE.getValue().equals(correctType)) {
                record.set("checkresultdesc", resource.getLost());
            }
        }
    }
}
