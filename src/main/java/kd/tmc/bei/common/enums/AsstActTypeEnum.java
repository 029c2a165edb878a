/*
 * Counterparty types whose values are the entity numbers of the records they point at. OTHER
 * carries the plain value other.
 */
package kd.tmc.bei.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 往来类型（收付款人类型）：值为往来单位的实体
 */
public enum AsstActTypeEnum {
    CUSTOMER("bd_customer", "客户", "AsstActTypeEnum_0"),
    SUPPLIER("bd_supplier", "供应商", "AsstActTypeEnum_1"),
    EMPLOYEE("bos_user", "职员", "AsstActTypeEnum_2"),
    COMPANY("bos_org", "公司", "AsstActTypeEnum_3"),
    OTHER("other", "其他", "AsstActTypeEnum_4");

    private final String value;
    private final String name;
    private final String resKey;

    AsstActTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looks up the localized name by resKey in the tmc-bei-common resource project on each call,
     * passing the stored name as the default text.
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-bei-common", new Object[0]);
    }
}
