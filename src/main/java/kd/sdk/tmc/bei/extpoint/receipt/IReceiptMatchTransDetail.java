package kd.sdk.tmc.bei.extpoint.receipt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：回单匹配交易明细后，二开插件可改写回单、交易明细的字段
 */
public interface IReceiptMatchTransDetail {
    /**
     * @param matchRel 匹配关系（MatchRelEnum的值）
     */
    void afterMatchFieldValueCover(String matchRel, List<DynamicObject> receipts, List<DynamicObject> details);
}
