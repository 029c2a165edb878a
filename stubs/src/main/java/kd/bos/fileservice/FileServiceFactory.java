// Host stand-in (Kingdee platform): hands out the file services.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService attachments = new FileService();
    private static final FileService images = new FileService();

    public static FileService getImageFileService() {
        return images;
    }

    public static FileService getAttachmentFileService() {
        return attachments;
    }
}
