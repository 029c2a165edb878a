/*
 * Small helpers that compute field values for a transaction detail: a display alias and a flag for
 * whether the counterparty account belongs to the organisation's own banks.
 */
package kd.tmc.bei.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易明细
 */
public class TransDetailHelper {
    /**
     * 单据别名：组织名称-账户名称
     */
    public static Object updateSynonym(DynamicObject tran, DynamicObject accountBank, DynamicObject company) {
        // A missing company or account yields an empty part, for example "Org A-" when there is no
        // account. The tran argument does not take part in the result.
        return (company == null ? "" : company.getString("name")) + "-" + (accountBank == null ? "" : accountBank.getString("name"));
    }

    /**
     * 同行标识：对方账号为本单位的银行账户时为1
     */
    public static Object getOppRelAcct(String oppBankNumber) {
        // An empty number short-circuits to "0" without a query. Otherwise the result is "1" when
        // any bd_accountbanks row has this account number.
        return EmptyUtil.isNoEmpty(oppBankNumber)
                && QueryServiceHelper.exists("bd_accountbanks", new QFilter[]{new QFilter("bankaccountnumber", "=", oppBankNumber)}) ? "1" : "0";
    }
}
