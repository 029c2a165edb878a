package kd.tmc.bei.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;

public class SyncAutoBalanceHelper {
    /**
     * 可按交易明细自动生成余额的账户：所选组织的正常、非虚拟账户
     */
    public static QFilter getAccountBankQfilter(List<Long> orgIds) {
        return new QFilter("company", "in", orgIds).and("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue()).and("isvirtual", "=", "0");
    }
}
