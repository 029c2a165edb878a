/*
 * Background job that asks the bank gateway for daily balances for each bank account and each
 * currency row on it, over one date range. For each account-currency pair it saves a query request
 * with success or failure, then a bank log tied to that request's key, then one balance record per
 * returned day. It reports progress after each pair. Parameters arrive as a list of account ids
 * and two yyyy-MM-dd date strings.
 */
package kd.tmc.bei.business.task.balance;

import java.util.Date;
import java.util.List;
import java.util.Map;

import gateway.BankGateway;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.fbp.common.helper.BalanceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 银行日余额查询作业：按账户、币别向银行查询开始至结束日期的每日余额，记录查询请求（bei_queryrequest）、
 * 银行日志（bei_banklog），并保存银行日余额（bei_bankbalance）
 */
public class QueryBalanceTask extends AbstractTask {
    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext ctx, Map<String, Object> params) {
        // Account ids come in under accountid, and the same start and end dates apply to every
        // pair.
        List<Object> accountIds = (List<Object>) params.get("accountid");
        Date startDate = DateUtils.stringToDate((String) params.get("startdate"), "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate((String) params.get("enddate"), "yyyy-MM-dd");
        DynamicObject[] accounts = BusinessDataServiceHelper.load(accountIds.toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));
        // The scheduler task record is loaded once and linked to every query request saved below.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(Long.valueOf(getTaskId()), "sch_task");
        // Total counts the account-currency pairs up front, so progress can be reported as a
        // percentage of pairs finished.
        int total = 0;
        for (DynamicObject account : accounts) {
            total += account.getDynamicObjectCollection("currency").size();
        }
        int done = 0;
        for (DynamicObject account : accounts) {
            for (DynamicObject currencyRow : account.getDynamicObjectCollection("currency")) {
                // Each currency entry row holds the currency itself in fbasedataid.
                DynamicObject currency = currencyRow.getDynamicObject("fbasedataid");
                // One gateway call per pair covers the whole date range. Its answer supplies the
                // status, message, raw request and response, and the day rows.
                BankGateway.Answer answer = BankGateway.queryBalance(account.getString("bankaccountnumber"), currency.getString("number"), startDate, endDate);
                DynamicObject request = BusinessDataServiceHelper.newDynamicObject("bei_queryrequest");
                request.set("task", task);
                // accountbank is a multi-value field, so the single account is wrapped into the
                // collection form that field takes.
                DynamicObjectCollection requestAccounts = TmcDataServiceHelper.generateMultiPropValue(request, "accountbank", new DynamicObject[]{account});
                request.set("accountbank", requestAccounts);
                request.set("currency", currency);
                request.set("begindate", startDate);
                request.set("enddate", endDate);
                request.set("publishtime", new Date());
                // The request is saved whatever the outcome; only status and exception differ
                // between success and failure.
                request.set("status", (answer.isSuccess() ? QueryRequestStatusEnum.SUCCESS : QueryRequestStatusEnum.FAIL).getValue());
                request.set("exception", answer.getMessage());
                // Saved before the log so that its primary key exists for the log's requestid.
                SaveServiceHelper.save(new DynamicObject[]{request});

                DynamicObject bankLog = BusinessDataServiceHelper.newDynamicObject("bei_banklog");
                bankLog.set("requestid", request.getPkValue());
                bankLog.set("request", answer.getRequest());
                bankLog.set("response", answer.getResponse());
                SaveServiceHelper.save(new DynamicObject[]{bankLog});

                // Day rows are saved regardless of the success flag.
                for (Object[] day : answer.getDays()) {
                    saveBalance(account, currency, day);
                }
                // Integer percentage after each pair: with 3 pairs this reports 33, 66, then 100.
                // total is at least 1 here, because this line only runs inside a currency row.
                feedbackProgress(++done * 100 / total);
            }
        }
    }

    /**
     * 银行返回的一天余额：{日期, 余额, 可用余额, 冻结余额, 上日余额}，已有的覆盖
     */
    private void saveBalance(DynamicObject account, DynamicObject currency, Object[] day) {
        // day[0] must be a Date; indexes 1 to 4 are the amounts in the order given above.
        Date bizDate = (Date) day[0];
        // Looks for an existing balance with the same account, currency and date, so a re-run
        // updates that day instead of creating a new record.
        DynamicObject balance = BalanceHelper.getBalance(account.getPkValue(), currency.getPkValue(), bizDate);
        if (balance == null) {
            balance = BalanceHelper.newBalance(account, currency, bizDate);
        }
        balance.set("amount", day[1]);
        balance.set("valibalance", day[2]);
        balance.set("freezebalance", day[3]);
        balance.set("lstbalance", day[4]);
        // Each overwrite restamps modifytime, so it shows the latest download.
        balance.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{balance});
    }
}
