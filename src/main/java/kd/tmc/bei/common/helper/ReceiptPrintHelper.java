/*
 * Turns receipt files into PNG images and stores them in the image file service. pdfToPng renders
 * each PDF page, or re-encodes a single image, and takes either a caller's stream or a path in the
 * attachment service. generateUploadPath then gives each image a unique storage path, and
 * uploadPngToServer uploads it.
 */
package kd.tmc.bei.common.helper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 电子回单打印：回单文件转PNG图片并上传到图片服务
 */
public class ReceiptPrintHelper {
    /**
     * 回单文件在附件服务中的路径，没有时为空串
     */
    public static String getRealUploadUrl(DynamicObject receipt) {
        String url = receipt.getString("uploadfilename");
        // A null name gives an empty string; any other name is trimmed.
        return url == null ? "" : url.trim();
    }

    /**
     * 存储路径对应的附件服务地址
     */
    public static String getRealUploadUrl(String uploadFileName) {
        // Returns the name unchanged.
        return uploadFileName;
    }

    /**
     * 回单文件（流，或附件服务中的路径）逐页转PNG
     *
     * @param fileType       pdf：按页渲染；image：图片转PNG
     * @param bankCateNumber 银行类别（回单版式）
     */
    public static List<byte[]> pdfToPng(InputStream in, String fileUrl, String fileType, String bankCateNumber) throws IOException {
        List<byte[]> pages = new ArrayList<>();
        // 从附件服务取得的流由这里关闭，调用方传入的流由调用方关闭
        try (InputStream fetched = in != null ? null : FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
            InputStream source = in != null ? in : fetched;
            // The type match is exact and case-sensitive; any other value, "PDF" included, takes
            // the image branch.
            if ("pdf".equals(fileType)) {
                try (PDDocument document = PDDocument.load(source)) {
                    PDFRenderer renderer = new PDFRenderer(document);
                    for (int page = 0; page < document.getNumberOfPages(); page++) {
                        // Pages are rendered in order at 150 DPI, one PNG per page.
                        pages.add(png(renderer.renderImageWithDPI(page, 150)));
                    }
                }
            } else {
                BufferedImage image = ImageIO.read(source);
                // ImageIO returns null when no reader recognises the data.
                if (image == null) {
                    throw new IOException("not an image: " + fileUrl);
                }
                pages.add(png(image));
            }
        }
        return pages;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * 打印图片的存储路径
     */
    public static String generateUploadPath(String fileName) {
        // A new global id per call keeps two uploads of the same file name apart.
        return "/receiptprint/" + DBServiceHelper.genGlobalLongId() + "/" + fileName;
    }

    /**
     * 上传图片，返回存储路径
     */
    public static String uploadPngToServer(String fileName, String path, InputStream in) {
        return FileServiceFactory.getImageFileService().upload(new FileItem(fileName, path, in));
    }
}
