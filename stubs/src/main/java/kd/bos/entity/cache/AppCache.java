// Host stand-in (Kingdee platform): an app's shared cache, one map per app id.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, AppCache> apps = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static AppCache get(String appId) {
        return apps.computeIfAbsent(appId, k -> new AppCache());
    }

    public static void clearAll() {
        apps.clear();
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }
}
