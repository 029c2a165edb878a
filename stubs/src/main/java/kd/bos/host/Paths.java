// Host stand-in: reads dotted property paths on records (through references and entries) and compares values as the database would.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Paths {
    /** The values at the path: one per entry row it runs through; a reference reads as its pk. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(DynamicObject obj, String[] segs, int i, List<Object> out) {
        if (obj == null) {
            return;
        }
        // a flat query row holds the dotted path itself
        String rest = String.join(".", Arrays.copyOfRange(segs, i, segs.length));
        if (obj.values().containsKey(rest)) {
            out.add(norm(obj.get(rest)));
            return;
        }
        Object value = obj.get(segs[i]);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                if (i + 1 < segs.length) {
                    collect(row, segs, i + 1, out);
                } else {
                    out.add(row.values().containsKey("fbasedataid") ? row.get("fbasedataid_id") : row.getPkValue());
                }
            }
        } else if (i + 1 < segs.length) {
            collect(value instanceof DynamicObject ? (DynamicObject) value : null, segs, i + 1, out);
        } else {
            out.add(norm(value));
        }
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    private static Object key(Object v) {
        v = norm(v);
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("[-+]?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    private static boolean blank(Object v) {
        if (v == null || "".equals(v.toString().trim()) || "0".equals(v.toString())) {
            return true;
        }
        BigDecimal n = number(v);
        return n != null && n.signum() == 0;
    }

    /** Equality as stored: a blank value equals the column default (null, "", "0", 0, false). */
    public static boolean eq(Object a, Object b) {
        a = key(a);
        b = key(b);
        if (a == null || b == null) {
            return blank(a) && blank(b);
        }
        return compare(a, b) == 0;
    }

    public static int compare(Object a, Object b) {
        a = key(a);
        b = key(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = number(a), nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        return a.toString().compareTo(b.toString());
    }

    private static long time(Object v) {
        return v instanceof Date ? ((Date) v).getTime() : Store.date(v.toString()).getTime();
    }
}
