// Host stand-in (Kingdee platform): how a convert rule merges source records: the fields they are grouped by.
package kd.bos.entity.botp;

public class GroupByPolicy {
    private final String groupByField;

    public GroupByPolicy(String groupByField) {
        this.groupByField = groupByField;
    }

    /** The group-by fields, comma separated; empty for one group. */
    public String getGroupByField() {
        return groupByField;
    }
}
