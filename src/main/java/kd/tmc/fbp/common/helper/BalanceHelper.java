/*
 * Reads, creates and fills daily bank balance records (bei_bankbalance) keyed by account, currency
 * and date. getBalance and newBalance are the building blocks, and checkIfExist looks up the
 * form's current selection. handDoSaveBalanceOperation fills one record per date from form values
 * and sorts them into new and overriding lists for the caller to save.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 银行日余额（bei_bankbalance）
 */
public class BalanceHelper {
    private static final String BALANCE = "bei_bankbalance";

    /**
     * 账户、币别、日期已有的余额
     */
    public static DynamicObject getBalance(Object accountId, Object currencyId, Date bizDate) {
        QFilter filter = new QFilter("accountbank", "=", accountId).and("currency", "=", currencyId).and("bizdate", "=", bizDate);
        // Only the listed fields are loaded; if several records match, the first is returned.
        DynamicObject[] balances = BusinessDataServiceHelper.load(BALANCE, "id,amount,valibalance,freezebalance,lstbalance,datasource,modifytime", filter.toArray());
        return balances.length == 0 ? null : balances[0];
    }

    /**
     * 账户、币别、日期的新余额（未保存）
     */
    public static DynamicObject newBalance(DynamicObject account, DynamicObject currency, Date bizDate) {
        DynamicObject balance = BusinessDataServiceHelper.newDynamicObject(BALANCE);
        // Company and bank are taken from the account, so the account object must carry them.
        balance.set("company", account.getDynamicObject("company"));
        balance.set("bank", account.getDynamicObject("bank"));
        balance.set("accountbank", account);
        balance.set("currency", currency);
        balance.set("bizdate", bizDate);
        balance.set("createtime", new Date());
        return balance;
    }

    /**
     * 界面所选账户、币别、业务日期已有的余额，没有时为null
     */
    public static DynamicObject checkIfExist(ModelAgent agent) {
        DynamicObject account = (DynamicObject) agent.getValue("accountbank");
        DynamicObject currency = (DynamicObject) agent.getValue("currency");
        Date bizDate = (Date) agent.getValue("bizdate");
        // A missing selection means there is nothing to look up, so the result is null.
        if (account == null || currency == null || bizDate == null) {
            return null;
        }
        return getBalance(account.getPkValue(), currency.getPkValue(), bizDate);
    }

    /**
     * 按界面录入的余额生成各日期的银行日余额，不保存：新的放入saveList，覆盖的放入updateList
     *
     * @param row        单据体行号（批量录入时）
     * @param dates      业务日期
     * @param isBatch    是否批量录入（取单据体行的值）
     * @param isOverride 已有余额是否覆盖
     */
    public static void handDoSaveBalanceOperation(int row, List<Date> dates, boolean isBatch, boolean isOverride, ModelAgent agent,
                                                  List<DynamicObject> saveList, List<DynamicObject> updateList) {
        DynamicObject account = (DynamicObject) value(agent, "accountbank", row, isBatch);
        DynamicObject currency = (DynamicObject) value(agent, "currency", row, isBatch);
        BigDecimal amount = (BigDecimal) value(agent, "amount", row, isBatch);
        BigDecimal valiBalance = (BigDecimal) value(agent, "valibalance", row, isBatch);
        BigDecimal freezeBalance = (BigDecimal) value(agent, "freezebalance", row, isBatch);
        // Each date gets its own record: new ones go to saveList, and existing ones go to
        // updateList when overriding.
        for (Date date : dates) {
            DynamicObject balance = getBalance(account.getPkValue(), currency.getPkValue(), date);
            if (balance == null) {
                balance = newBalance(account, currency, date);
                saveList.add(balance);
            } else if (isOverride) {
                updateList.add(balance);
            } else {
                // Without override, an existing record stops the whole call; records added for
                // earlier dates stay in the caller's lists, and nothing is saved here.
                throw new KDBizException(String.format(ResManager.loadKDString("账户%1$s已存在%2$s的余额。", "BalanceHelper_0", "tmc-fbp-common"),
                        account.getString("bankaccountnumber"), DateUtils.formatString(date, "yyyy-MM-dd")));
            }
            balance.set("amount", amount);
            // A missing available balance falls back to the amount and a missing frozen balance to
            // zero, e.g. an amount of 500 with neither gives 500 available and 0 frozen.
            balance.set("valibalance", valiBalance == null ? amount : valiBalance);
            balance.set("freezebalance", freezeBalance == null ? BigDecimal.ZERO : freezeBalance);
            // The previous balance is copied as entered, null included.
            balance.set("lstbalance", value(agent, "lstbalance", row, isBatch));
            balance.set("modifytime", new Date());
        }
    }

    private static Object value(ModelAgent agent, String key, int row, boolean isBatch) {
        // Batch entry reads the given entry row; single entry reads the header field and ignores
        // row.
        return isBatch ? agent.getValue(key, row) : agent.getValue(key);
    }
}
