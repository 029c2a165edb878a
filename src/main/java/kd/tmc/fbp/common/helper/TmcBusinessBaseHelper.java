/*
 * Formats id lists as text for SQL in clauses.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

public class TmcBusinessBaseHelper {
    /**
     * 主键列表转成以逗号分隔的字符串（用于 SQL 的 in）
     */
    public static String idListToString(List<Long> idList) {
        // For example, ids 1, 2 and 3 give 1,2,3, and an empty list gives an empty string.
        return idList.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
