package kd.tmc.bei.common.constants;

/**
 * 单据类型
 */
public class BillTypeConstants {
    /**
     * 付款单：同名转账（bos_billtype）
     */
    public static final Long PAYBILL_SYN = 20L;
}
