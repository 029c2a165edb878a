/*
 * Appends one matching link row to either side of a receipt–detail pair. Each method works on a
 * single object in memory and saves nothing, so keeping both sides in step and saving them is left
 * to the caller.
 */
package kd.tmc.bei.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 回单与交易明细的匹配关系分录
 */
public class HandMatchServiceHelper {
    /**
     * 回单的匹配明细分录增加一行：交易明细、对账标识
     */
    public static void setMatchDetailEntry(DynamicObject receipt, Long tranId, String bankCheckFlag) {
        // addNew appends a row; existing rows stay, so calling this twice adds two rows.
        DynamicObject entry = receipt.getDynamicObjectCollection("matchdetailentry").addNew();
        entry.set("e_transdetailid", tranId);
        entry.set("e_bankcheckflag", bankCheckFlag);
    }

    /**
     * 交易明细的匹配回单分录增加一行：回单、回单号
     */
    public static void setMatchReceiptEntry(DynamicObject tran, Long receiptId, String receiptNo) {
        DynamicObject entry = tran.getDynamicObjectCollection("matchreceiptentry").addNew();
        entry.set("e_receiptid", receiptId);
        entry.set("e_receiptno", receiptNo);
    }
}
