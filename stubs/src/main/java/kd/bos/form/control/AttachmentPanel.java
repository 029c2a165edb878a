// Host stand-in (Kingdee platform): an attachment panel: the files the user uploaded into it (kept in the temp file
// cache), each as name, url and lastModified.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> listeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public void addAttachment(String name, String url, long lastModified) {
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("name", name);
        attachment.put("url", url);
        attachment.put("lastModified", lastModified);
        attachments.add(attachment);
        for (UploadListener listener : listeners) {
            listener.upload(new UploadEvent(this, new Object[]{attachment}, getKey()));
        }
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }
}
