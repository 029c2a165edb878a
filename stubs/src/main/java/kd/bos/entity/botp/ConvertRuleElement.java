// Host stand-in (Kingdee platform): a BOTP convert rule's metadata, here its group-by policy.
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private final GroupByPolicy groupByPolicy;

    public ConvertRuleElement(GroupByPolicy groupByPolicy) {
        this.groupByPolicy = groupByPolicy;
    }

    public GroupByPolicy getGroupByPolicy() {
        return groupByPolicy;
    }
}
