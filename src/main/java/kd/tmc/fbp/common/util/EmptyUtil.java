/*
 * Null-and-emptiness checks. isEmpty tests the value's runtime type in a fixed order and treats
 * any type it does not handle as not empty.
 */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.algo.DataSet;

public class EmptyUtil {
    /**
     * 空：null、空白字符串、空集合、空数组、数值0、没有行的数据集
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Text of only whitespace counts as empty, since trim strips it, e.g. "  " is empty.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Reflection covers arrays of any component type, primitive arrays included.
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof BigDecimal) {
            // signum ignores scale, so 0.00 counts as empty.
            return ((BigDecimal) obj).signum() == 0;
        }
        if (obj instanceof Number) {
            // Other numbers are compared as doubles, so 0, 0L and -0.0 are empty but NaN is not.
            return ((Number) obj).doubleValue() == 0;
        }
        if (obj instanceof DataSet) {
            // Only whether a next row exists is checked; the data set is not closed here.
            return !((DataSet) obj).hasNext();
        }
        return false;
    }

    /**
     * Same result as isNotEmpty, under a second name.
     */
    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * Unlike isEmpty, this takes only strings and treats whitespace-only text as blank.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
