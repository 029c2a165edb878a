// Host stand-in (Kingdee platform): a file service; keeps the files' bytes in memory by url.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public class FileService {
    private final Map<String, byte[]> files = new HashMap<>();

    /** The host keeps an uploaded file. */
    public void put(String url, byte[] bytes) {
        files.put(url, bytes);
    }

    public void download(String url, OutputStream out, String userAgent) {
        byte[] bytes = files.get(url);
        if (bytes == null) {
            throw new IllegalArgumentException("no file at " + url);
        }
        try {
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void clear() {
        files.clear();
    }
}
