/*
 * Builds an unsaved copy of a bank payment, agent payment or transfer bill so it can be paid
 * again. Each public method calls cloneBill, which copies every non-null property except id, rows
 * included and recursively. cloneBill then resets the number and status and records the source
 * bill, and the public method clears its own pay-state field.
 */
package kd.tmc.bei.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 失败重付：复制支付失败的银行单据，生成新的待支付单据
 */
public class BankBillCloneHelper {
    /**
     * 复制银行付款单
     */
    public static DynamicObject cloneBankPayBill(DynamicObject bankBill, boolean isCommitBe, boolean isBankBillAudit) {
        DynamicObject billClone = cloneBill(bankBill, isCommitBe, isBankBillAudit);
        billClone.set("bankpaystate", null);
        return billClone;
    }

    /**
     * 复制银行代发单：部分成功的只复制支付失败的明细，金额按复制的明细重算
     */
    public static DynamicObject cloneBankAgentBill(DynamicObject bankBill, boolean isCommitBe, boolean isBankBillAudit) {
        DynamicObject billClone = cloneBill(bankBill, isCommitBe, isBankBillAudit);
        billClone.set("paystate", null);
        boolean isPartSuccess = BeBillStatusEnum.PS.getValue().equals(bankBill.getString("paystate"));
        DynamicObjectCollection entrys = billClone.getDynamicObjectCollection("entrys");
        // Rows are dropped only for a partially successful bill, keeping the rows whose pay state
        // is TF; for any other state every row is kept.
        entrys.removeIf(row -> isPartSuccess && !BeBillStatusEnum.TF.getValue().equals(row.getString("e_paystate")));
        BigDecimal amount = BigDecimal.ZERO;
        // The amount is rebuilt from the kept rows. E.g. a partial bill with rows of 100 (TF) and
        // 200 (succeeded) keeps one row, for an amount of 100. Each kept row needs a non-null
        // recamount, because BigDecimal.add rejects null.
        for (DynamicObject row : entrys) {
            row.set("e_paystate", null);
            amount = amount.add(row.getBigDecimal("recamount"));
        }
        billClone.set("amount", amount);
        return billClone;
    }

    /**
     * 复制银行调拨单（上划、下拨）
     */
    public static DynamicObject cloneBankTransBill(DynamicObject bankBill, boolean isCommitBe, boolean isBankBillAudit) {
        DynamicObject billClone = cloneBill(bankBill, isCommitBe, isBankBillAudit);
        billClone.set("paystate", null);
        return billClone;
    }

    /**
     * 复制单据头和分录（不含主键），清空单号，状态为暂存，记下源单，是否提交银企和签名环节
     */
    private static DynamicObject cloneBill(DynamicObject bankBill, boolean isCommitBe, boolean isBankBillAudit) {
        DynamicObject billClone = new DynamicObject(bankBill.getDataEntityType());
        copyProperties(bankBill, billClone);
        billClone.set("billno", null);
        billClone.set("billstatus", BillStatusEnum.SAVE.getValue());
        // The source bill's primary key links the copy back to the bill it was made from.
        billClone.set("lastsourcebillid", bankBill.getPkValue());
        billClone.set("iscommitbe", isCommitBe);
        billClone.set("isbankbillaudit", isBankBillAudit);
        return billClone;
    }

    private static void copyProperties(DynamicObject source, DynamicObject target) {
        // Walks the source's entity properties; each collection value gets one new target row per
        // source row, filled by this same method.
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            Object value = source.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(property.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyProperties(row, rows.addNew());
                }
            } else if (value != null && !"id".equals(property.getName())) {
                target.set(property.getName(), value);
            }
        }
    }
}
