// Host stand-in: the client's upload dialog: a file of its types and size goes to the control's upload listeners.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.upload.UploadOption;

public class Uploads {
    private static FormView view;
    private static UploadOption option;
    private static String callbackKey;

    public static void show(FormView formView, UploadOption uploadOption, String key) {
        view = formView;
        option = uploadOption;
        callbackKey = key;
        Host.print("upload dialog " + key + ": " + option.getTitle() + " (" + option.getSuffix() + ", at most "
                + option.getLimitSize() + " bytes, " + (option.isMultiple() ? "several files" : "one file") + ")");
    }

    /** The user uploads a local file into the dialog shown last; a file of another type or too large is refused. */
    public static void upload(String path) {
        if (option == null) {
            throw new IllegalStateException("no upload dialog is shown");
        }
        File file = new File(path);
        String name = file.getName();
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String suffix = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.')).toLowerCase();
        if (!Arrays.asList(option.getSuffix().toLowerCase().split(",")).contains(suffix)) {
            Host.print("upload " + name + ": refused, the file type is not one of " + option.getSuffix());
            return;
        }
        if (bytes.length > option.getLimitSize()) {
            Host.print("upload " + name + ": refused, " + bytes.length + " bytes is past " + option.getLimitSize());
            return;
        }
        String url = view.getPageId() + "/" + callbackKey + "/" + name;
        FileServiceFactory.getAttachmentFileService().put(url, bytes);
        Host.print("uploaded " + name + " (" + bytes.length + " bytes) as " + url);
        Map<String, Object> uploaded = new LinkedHashMap<>();
        uploaded.put("name", name);
        uploaded.put("url", url);
        Button button = view.getControl(callbackKey);
        option = null;
        button.fireUpload(new UploadEvent(button, new Object[]{uploaded}, callbackKey));
    }

    /**
     * The user uploads a local file into an attachment panel of the current form: it goes to the temp file cache. The
     * console client has no file times: lastModified is the upload's number in the session.
     */
    public static void attach(String path, String panelKey) {
        File file = new File(path);
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().put(file.getName(), bytes);
        AttachmentPanel panel = Host.current().getControl(panelKey);
        panel.addAttachment(file.getName(), url, Long.parseLong(url.split("/")[1]));
        Host.print("uploaded " + file.getName() + " (" + bytes.length + " bytes) into " + panelKey);
    }

    /** A new session: no dialog, no files. */
    public static void clear() {
        view = null;
        option = null;
        callbackKey = null;
        FileServiceFactory.getAttachmentFileService().clear();
    }
}
