package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子回单与交易明细匹配
 */
public class ElecMatchCheckHelper {
    /**
     * 文件类回单：有影像文件、借贷金额都为零
     */
    public static boolean checkReceiptIsFile(DynamicObject receipt) {
        return receipt.getBoolean("fileflag") && receipt.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) == 0
                && receipt.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 回单为空的字段取匹配的交易明细的值
     */
    public static void setFieldValue(DynamicObject tran, DynamicObject receipt) {
        for (String field : new String[]{"company", "bank", "bizdate", "bizrefno", "detailid", "biztype"}) {
            if (EmptyUtil.isEmpty(receipt.get(field))) {
                receipt.set(field, tran.get(field));
            }
        }
    }

    /**
     * 业务单据（付款单）是否已取得回单：匹配后标记为已取得，取消时清除
     */
    public static void setBizBillGetReceipt(String entityName, Set<Long> billIds, boolean cancel) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id,isgetreceipt", new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            bill.set("isgetreceipt", !cancel);
        }
        SaveServiceHelper.save(bills);
    }
}
