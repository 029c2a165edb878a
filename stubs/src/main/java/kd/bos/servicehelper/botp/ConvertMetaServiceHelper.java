// Host stand-in (Kingdee platform): reads BOTP convert rules, the records of botp_convertrule entered with `data`.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.GroupByPolicy;
import kd.bos.host.Store;

public class ConvertMetaServiceHelper {
    /** The rule by id, or null. */
    public static ConvertRuleElement loadRule(String ruleId) {
        DynamicObject rule = Store.load("botp_convertrule", ruleId);
        return rule == null ? null : new ConvertRuleElement(new GroupByPolicy(rule.getString("groupbyfield")));
    }
}
