// Host stand-in (Kingdee platform): string checks, handed on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(s);
    }

    /** A value whose text is not blank. */
    public static boolean isNotBlank(Object obj) {
        return obj != null && isNotBlank(obj.toString());
    }

    public static boolean isNotEmpty(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
    }

    public static boolean isEmpty(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }
}
