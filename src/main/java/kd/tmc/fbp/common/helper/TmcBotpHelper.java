/*
 * Thin helpers over the platform's bill conversion service: they find the target bill created from
 * a source bill, or push a new one.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 单据转换（BOTP）
 */
public class TmcBotpHelper {
    /**
     * 源单下推生成的目标单，没有时为null
     */
    public static DynamicObject getTargetBill(String sourceEntity, Object sourcePk, String targetEntity) {
        List<Object> targetIds = ConvertServiceHelper.targetIds(sourceEntity, sourcePk, targetEntity);
        // When several target bills exist, only the first id is loaded.
        return targetIds.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(targetIds.get(0), targetEntity);
    }

    /**
     * 按源单到目标单的转换规则下推并保存目标单
     *
     * @param values 目标单另行赋值的字段
     */
    public static DynamicObject push(String sourceEntity, Object sourcePk, String targetEntity, Map<String, Object> values) {
        // Delegates directly to the conversion service and returns whatever it produces.
        return ConvertServiceHelper.push(sourceEntity, sourcePk, targetEntity, values);
    }
}
