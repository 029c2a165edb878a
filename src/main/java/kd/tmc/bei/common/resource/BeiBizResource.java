/*
 * Supplies localized message texts for bank-enterprise features. Each getter returns the text for
 * its own key in the tmc-bei-common resource, so a new message needs a key not already used.
 */
package kd.tmc.bei.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银企互联业务提示文本
 */
public class BeiBizResource {
    public String getGetEreceipturlError() {
        return ResManager.loadKDString("获取电子回单文件地址失败。", "BeiBizResource_0", "tmc-bei-common");
    }

    public String getReceiptDownloadError() {
        return ResManager.loadKDString("电子回单文件下载失败。", "BeiBizResource_1", "tmc-bei-common");
    }

    /**
     * The limit of five appears only in the text; nothing here enforces it.
     */
    public String getMaxSelectColInfoMsg() {
        return ResManager.loadKDString("一次最多选择5条数据。", "BeiBizResource_2", "tmc-bei-common");
    }

    /**
     * The text contains a %s right after the bank account wording, so it must be formatted with
     * the account before it is shown.
     */
    public String getNotSetBankintErface() {
        return ResManager.loadKDString("银行账户%s未开通银企接口，不能联机查询。", "BeiBizResource_3", "tmc-bei-common");
    }

    public String getNoDetails() {
        return ResManager.loadKDString("没有交易明细。", "BeiBizResource_4", "tmc-bei-common");
    }

    /**
     * This text and the two below are short labels (intact, flow missing, balance missing) rather
     * than sentences, and have no trailing full stop.
     */
    public String getIntact() {
        return ResManager.loadKDString("完整", "BeiBizResource_5", "tmc-bei-common");
    }

    public String getLost() {
        return ResManager.loadKDString("流水缺失", "BeiBizResource_6", "tmc-bei-common");
    }

    public String getMissing() {
        return ResManager.loadKDString("余额缺失", "BeiBizResource_7", "tmc-bei-common");
    }

    public String getPleaseSelect() {
        return ResManager.loadKDString("请选择数据。", "BeiBizResource_8", "tmc-bei-common");
    }
}
