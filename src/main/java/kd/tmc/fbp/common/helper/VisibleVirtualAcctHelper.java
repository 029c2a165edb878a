/*
 * Builds ORM filters that keep virtual bank accounts out of queries: on the account entity's own
 * isvirtual flag, on a bill's accountbank.isvirtual, or as a list of account ids to exclude.
 */
package kd.tmc.fbp.common.helper;

import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 虚拟账户不可见
 */
public class VisibleVirtualAcctHelper {
    /**
     * 单据的银行账户不是虚拟账户
     */
    public static QFilter notVirtualAcctToBillQf() {
        return new QFilter("accountbank.isvirtual", "=", "0");
    }

    /**
     * 银行账户不是虚拟账户
     */
    public static QFilter notVirtualAcctQf() {
        return new QFilter("isvirtual", "=", "0");
    }

    /**
     * 单据的银行账户（按ID）不是虚拟账户
     */
    public static QFilter notVirtualAcctIdQf() {
        // Unlike the other filters, this one queries bd_accountbanks each time it is called and
        // holds the ids found then, so an account marked virtual after the filter is built is not
        // excluded by it.
        return new QFilter("accountbank.id", "not in",
                QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{new QFilter("isvirtual", "=", "1")}).stream()
                        .map(acct -> acct.getLong("id")).collect(Collectors.toList()));
    }

    /**
     * 银行日记账等单据的银行账户不是虚拟账户
     */
    public static QFilter notVirtualAcctQfTOBankJournal() {
        // Gives the same filter as notVirtualAcctToBillQf.
        return notVirtualAcctToBillQf();
    }
}
