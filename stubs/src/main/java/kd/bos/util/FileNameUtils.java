// Host stand-in (Kingdee platform): the attachment file service's path of a file.
package kd.bos.util;

public class FileNameUtils {
    public static String getAttachmentFileName(String tenantId, String accountId, Object pkId, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + pkId + "/" + fileName;
    }
}
