/*
 * Resolves a relative file path to its address in the image file service.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcAttachmentHelper {
    /**
     * 图片服务中文件（如银行logo）的访问地址，没有文件时为空串
     */
    public static String getRealPath(String relPath) {
        // An empty path returns an empty string without calling the service; any other path gets a
        // leading slash before lookup.
        return EmptyUtil.isEmpty(relPath) ? "" : FileServiceExtFactory.getImageFileServiceExt().getRealPath("/" + relPath);
    }
}
