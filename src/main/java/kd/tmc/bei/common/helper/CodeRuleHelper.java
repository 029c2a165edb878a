package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编码规则
 */
public class CodeRuleHelper {
    /**
     * 按实体的编码规则生成单据编号
     *
     * @param entityName 实体
     * @param bill       单据
     * @param orgId      组织（可空）
     * @param defaultNo  没有编码规则时的编号（可空）
     */
    public static String generateNumber(String entityName, DynamicObject bill, String orgId, String defaultNo) {
        String number = CodeRuleServiceHelper.getNumber(entityName, bill, orgId);
        return number == null ? defaultNo : number;
    }
}
