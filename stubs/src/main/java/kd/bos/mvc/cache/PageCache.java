// Host stand-in (Kingdee platform): the page cache, one map per page id shared by every PageCache of that page.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> pages = new ConcurrentHashMap<>();
    private final Map<String, String> map;

    public PageCache(String pageId) {
        map = pages.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    public static void clearAll() {
        pages.clear();
    }

    @Override
    public String get(String key) {
        return map.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        map.remove(key);
    }
}
