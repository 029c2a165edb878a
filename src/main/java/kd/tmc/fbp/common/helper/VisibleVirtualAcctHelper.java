package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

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
}
