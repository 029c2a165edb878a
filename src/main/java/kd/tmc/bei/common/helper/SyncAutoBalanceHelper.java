/*
 * Recomputes daily bank balances from transaction details for each account, currency and date the
 * given details touch, and saves them together. Each day's balance is the latest earlier balance
 * plus that day's stored credits minus its debits. getAccountBankQfilter selects the accounts
 * eligible for this.
 */
package kd.tmc.bei.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.BalanceHelper;
import kd.tmc.fbp.common.util.DateUtils;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;

public class SyncAutoBalanceHelper {
    /**
     * 按交易明细自动生成余额：明细所在账户、币别、日期的余额 = 之前最近一日的余额 + 当日贷方合计 - 当日借方合计
     *
     * @param details  交易明细
     * @param isDelete 明细是否为删除（删除时当日明细不含这些）
     * @param messages 提示信息（可空）
     */
    public static void checkAndAutoBalance(DynamicObject[] details, boolean isDelete, List<String> messages) {
        Map<String, DynamicObject> days = new LinkedHashMap<>();
        for (DynamicObject detail : details) {
            Date bizDate = DateUtils.getDataFormat(detail.getDate("bizdate"), true);
            // The key is account, currency and the milliseconds of the date from
            // DateUtils.getDataFormat, so many details on one such date trigger one recomputation;
            // the map keeps the first-seen order.
            days.put(detail.getLong("accountbank.id") + "_" + detail.getLong("currency.id") + "_" + bizDate.getTime(), detail);
        }
        List<DynamicObject> balances = new ArrayList<>();
        for (DynamicObject detail : days.values()) {
            DynamicObject account = detail.getDynamicObject("accountbank");
            DynamicObject currency = detail.getDynamicObject("currency");
            Date bizDate = DateUtils.getDataFormat(detail.getDate("bizdate"), true);
            QFilter accountFilter = new QFilter("accountbank", "=", account.getPkValue()).and("currency", "=", currency.getPkValue());
            DynamicObjectCollection before = QueryServiceHelper.query("bei_bankbalance", "amount,bizdate",
                    new QFilter[]{accountFilter.copy().and("bizdate", "<", bizDate)}, "bizdate desc");
            BigDecimal amount = before.isEmpty() ? BigDecimal.ZERO : before.get(0).getBigDecimal("amount");
            BigDecimal lstBalance = amount;
            // The range runs from bizDate up to, but not including, the next day; each filter is
            // built from its own copy of accountFilter.
            QFilter dayFilter = accountFilter.copy().and("bizdate", ">=", bizDate).and("bizdate", "<", DateUtils.getNextDay(bizDate, 1));
            // Sums the rows stored in bei_transdetail, not the passed details, so the result
            // reflects whatever is saved when this runs. Example: a previous balance of 1000 with
            // credits of 500 and debits of 200 gives 1300, with lstbalance 1000.
            for (DynamicObject dayDetail : QueryServiceHelper.query("bei_transdetail", "debitamount,creditamount", dayFilter.toArray())) {
                amount = amount.add(dayDetail.getBigDecimal("creditamount")).subtract(dayDetail.getBigDecimal("debitamount"));
            }
            DynamicObject balance = BalanceHelper.getBalance(account.getPkValue(), currency.getPkValue(), bizDate);
            // Reuses the day's existing balance when there is one; otherwise a new unsaved record
            // is used.
            balance = balance == null ? BalanceHelper.newBalance(account, currency, bizDate) : balance;
            balance.set("amount", amount);
            balance.set("valibalance", amount);
            balance.set("lstbalance", lstBalance);
            balance.set("datasource", "auto");
            balance.set("modifytime", new Date());
            balances.add(balance);
        }
        // All balances are saved in a single call after the loop.
        SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
    }

    /**
     * 可按交易明细自动生成余额的账户：所选组织的正常、非虚拟账户
     */
    public static QFilter getAccountBankQfilter(List<Long> orgIds) {
        // Company, normal status and a non-virtual flag ("0") must all hold.
        return new QFilter("company", "in", orgIds).and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue()).and("isvirtual", "=", "0");
    }
}
