// Host stand-in (Kingdee platform): values kept for the current request's thread (server validators leave results here).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    public static boolean exists(String key) {
        return values.get().containsKey(key);
    }

    public static Object get(String key) {
        return values.get().get(key);
    }

    public static void put(String key, Object value) {
        values.get().put(key, value);
    }

    public static void remove(String key) {
        values.get().remove(key);
    }
}
