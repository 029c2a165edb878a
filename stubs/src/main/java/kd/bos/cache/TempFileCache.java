// Host stand-in (Kingdee platform): the temp file cache; files kept in memory by url.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps a file; returns its url. */
    public String put(String name, byte[] bytes) {
        String url = "tempfile/" + (files.size() + 1) + "/" + name;
        files.put(url, bytes);
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        if (bytes == null) {
            throw new IllegalArgumentException("no temp file at " + url);
        }
        return new ByteArrayInputStream(bytes);
    }

    public void clear() {
        files.clear();
    }
}
