// Host stand-in: prints records for the console: references as ENTITY#pk, dates as yyyy-MM-dd.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Json {
    public static String of(DynamicObject obj) {
        return JSON.toJSONString(plain(obj.values(), 0));
    }

    /** Any value the user sees (params, returned data), with records and dates printed as above. */
    public static String text(Object value) {
        return JSON.toJSONString(plain(value, 1));
    }

    private static Object plain(Object value, int depth) {
        if (value instanceof Ref) {
            return ((Ref) value).getEntity() + "#" + ((Ref) value).getPk();
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return depth == 0 ? plain(obj.values(), depth) : obj.getDataEntityType().getName() + "#" + obj.getPkValue()
                    + (obj.values().get("number") == null ? "" : "(" + obj.values().get("number") + ")");
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(row.values().containsKey("fbasedataid") && row.values().size() <= 3 ? plain(row.values().get("fbasedataid"), depth + 1) : plain(row.values(), depth + 1));
            }
            return rows;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue(), depth + 1));
            }
            return map;
        }
        if (value instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value;
    }
}
