/*
 * Works out, per bank account, when a given bank-enterprise function is planned to open, reading
 * the account's entry rows, and builds related filters for account lists. computer loads one
 * account and hands it to computerByAcctBanks, and getAcctBankWithPredictDate returns the same
 * dates as a map. filterContainerInitForAccountManagerTransfer presets the list's account filter
 * from a custom parameter once per page, using the page cache as the marker.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.bean.AccountPredictDateResult;

public class AccountBankHelper {
    /**
     * 账户经理一键转账打开列表时传入的银行账户（自定义参数）
     */
    public static final String TRANSFER_ACCOUNTS = "amAccountBankIds";

    /**
     * 账户银企功能的预计开通日期（账户分录 e_predictdate）晚于结束日期的，不能查询
     */
    public static List<AccountPredictDateResult> computerByAcctBanks(String bankFunc, List<DynamicObject> accountBanks, Date startDate, Date endDate) {
        // Gives one result per input account, in input order; an empty list gives an empty result.
        List<AccountPredictDateResult> results = new ArrayList<>(accountBanks.size());
        for (DynamicObject accountBank : accountBanks) {
            Date predictDate = null;
            // If several rows carry the same function, the last row's date wins, even when that
            // date is null; an account without the function keeps a null date.
            for (DynamicObject func : accountBank.getDynamicObjectCollection("entry")) {
                if (bankFunc.equals(func.getString("e_bankfunction"))) {
                    predictDate = func.getDate("e_predictdate");
                }
            }
            AccountPredictDateResult result = new AccountPredictDateResult();
            result.setAccountBank(accountBank);
            result.setPermit(predictDate != null && predictDate.after(endDate));
            result.setPredictDate(predictDate);
            results.add(result);
        }
        return results;
    }

    /**
     * 单位的一个账户：银企功能的预计开通日期晚于结束日期的，不能查询
     */
    public static AccountPredictDateResult computer(String bankFunc, long companyId, long accountBankId, Date startDate, Date endDate) {
        // The account is loaded by id and company together, so an account of another company
        // counts as not found and yields an empty result rather than an error.
        DynamicObject accountBank = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,entry",
                new QFilter[]{new QFilter("id", "=", accountBankId), new QFilter("company.id", "=", companyId)});
        return accountBank == null ? new AccountPredictDateResult()
                : computerByAcctBanks(bankFunc, Collections.singletonList(accountBank), startDate, endDate).get(0);
    }

    /**
     * 各账户银企功能的预计开通日期（账户分录 e_predictdate），没有该功能的账户不在其中
     */
    public static Map<Long, Date> getAcctBankWithPredictDate(Collection<DynamicObject> accountBanks, String bankFunc) {
        Map<Long, Date> predictDates = new HashMap<>(accountBanks.size());
        for (DynamicObject accountBank : accountBanks) {
            for (DynamicObject func : accountBank.getDynamicObjectCollection("entry")) {
                // Rows without a date are skipped; when several rows qualify, the last one's date
                // is kept under the account id.
                if (bankFunc.equals(func.getString("e_bankfunction")) && func.getDate("e_predictdate") != null) {
                    predictDates.put(accountBank.getLong("id"), func.getDate("e_predictdate"));
                }
            }
        }
        return predictDates;
    }

    /**
     * 组织的银行账户
     */
    public static QFilter getAccountBankFilterByOrg(List<Long> orgIds) {
        return new QFilter("company", "in", orgIds);
    }

    /**
     * 账户经理一键转账：首次打开列表时以传入的银行账户预置账户过滤
     */
    public static void filterContainerInitForAccountManagerTransfer(ListShowParameter showParameter, List<FilterColumn> columns, IPageCache pageCache) {
        Object accountIds = showParameter.getCustomParam(TRANSFER_ACCOUNTS);
        // Returns when no accounts were passed, or when the cache marker shows the defaults were
        // already set, so they are applied only on the page's first filter-container init.
        if (accountIds == null || pageCache.get(TRANSFER_ACCOUNTS) != null) {
            return;
        }
        List<Object> values = new ArrayList<>();
        // A single id is wrapped so that both a list and a lone value work, and each id is stored
        // as a string, e.g. [101, 102] becomes "101" and "102".
        for (Object id : accountIds instanceof List ? (List<?>) accountIds : Collections.singletonList(accountIds)) {
            values.add(String.valueOf(id));
        }
        for (FilterColumn column : columns) {
            if ("accountbank.id".equals(column.getFieldName())) {
                column.setDefaultValues(values);
            }
        }
        // The comma-joined ids, e.g. "101,102", mark the page as done for the check above.
        pageCache.put(TRANSFER_ACCOUNTS, String.join(",", values.toArray(new String[0])));
    }
}
