// Host stand-in (Kingdee platform): a file service; keeps the files' bytes in memory by url.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FileService {
    private final Map<String, byte[]> files = new HashMap<>();

    /** The host keeps an uploaded file. */
    public void put(String url, byte[] bytes) {
        files.put(url, bytes);
    }

    /** Keeps the item's content at its path; returns the path. */
    public String upload(FileItem item) {
        try {
            files.put(item.getPath(), kd.bos.host.Metadata.readAll(item.getInputStream()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    /** The file at the url; a missing file reads as the text "file is not exist". */
    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        return new ByteArrayInputStream(bytes == null ? "file is not exist".getBytes(StandardCharsets.UTF_8) : bytes);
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
