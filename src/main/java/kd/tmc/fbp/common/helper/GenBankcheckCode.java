/*
 * Builds reconciliation marks as BC followed by a globally unique long id.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * 对账标识
 */
public class GenBankcheckCode {
    /**
     * 新的唯一对账标识
     */
    public static String genCode() {
        return "BC" + DBServiceHelper.genGlobalLongId();
    }
}
