package kd.tmc.fbp.common.compare.api;

import java.util.List;

import kd.tmc.fbp.common.compare.result.CompareResult;

/**
 * 单据按规则匹配
 */
public interface CompareApi {
    /**
     * @param srcIds    源单
     * @param tarIds    目标单
     * @param srcEntity 源单实体
     * @param tarEntity 目标单实体
     * @param orgField  组织字段
     */
    List<CompareResult> compare(List<Object> srcIds, List<Object> tarIds, String srcEntity, String tarEntity, String orgField);
}
