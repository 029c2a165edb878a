/*
 * Contract for bank-specific handlers that turn OCR statement results into transaction records,
 * reporting through dealResult.
 */
package kd.tmc.bei.formplugin.detail.bank;

import kd.tmc.bei.common.bean.DealResultBean;
import kd.tmc.bei.common.bean.OcrTransDetailBean;

public interface IBankTransDetailDeal {

    void ToDeal(OcrTransDetailBean ocrTransDetailBean, DealResultBean dealResult);
}
