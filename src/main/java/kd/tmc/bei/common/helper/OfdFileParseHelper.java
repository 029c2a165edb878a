/*
 * Reads an OFD receipt from the attachment file service, exports its text, and checks each line
 * for a known label before the first colon. Each matching line sets the corresponding
 * ReceiptRecongnizeDetail field through the FIELDS table. If no line matches, the result also
 * carries an error naming the file.
 */
package kd.tmc.bei.common.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.ofdrw.converter.export.TextExporter;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.tmc.bei.common.constants.ReceiptInfoBean;
import kd.tmc.bei.common.constants.ReceiptRecongnizeDetail;

/**
 * OFD电子回单解析：回单文本中“要素名: 值”的行即回单要素
 */
public class OfdFileParseHelper {
    /**
     * Maps each label to its setter. A label must match a key exactly, case included, after
     * trimming.
     */
    private static final Map<String, BiConsumer<ReceiptRecongnizeDetail, String>> FIELDS = new LinkedHashMap<>();

    static {
        FIELDS.put("Trade Type", ReceiptRecongnizeDetail::setFtradeType);
        FIELDS.put("Trade Date", ReceiptRecongnizeDetail::setFtradeDate);
        FIELDS.put("Amount", ReceiptRecongnizeDetail::setFamount);
        FIELDS.put("Currency", ReceiptRecongnizeDetail::setFcurrency);
        FIELDS.put("Payer Account", ReceiptRecongnizeDetail::setFpaymentAccount);
        FIELDS.put("Payer Name", ReceiptRecongnizeDetail::setFpaymentName);
        FIELDS.put("Payer Bank", ReceiptRecongnizeDetail::setFpaymentBank);
        FIELDS.put("Payee Account", ReceiptRecongnizeDetail::setFpayeeAccount);
        FIELDS.put("Payee Name", ReceiptRecongnizeDetail::setFpayeeName);
        FIELDS.put("Payee Bank", ReceiptRecongnizeDetail::setFpayeeBank);
        FIELDS.put("Serial No", ReceiptRecongnizeDetail::setFtradeId);
        FIELDS.put("Reference", ReceiptRecongnizeDetail::setFtradeNumber);
        FIELDS.put("Summary", ReceiptRecongnizeDetail::setFabstract);
    }

    /**
     * 解析附件服务中的OFD回单
     *
     * @param uploadPath 附件路径
     * @param fileName   文件名
     */
    public static ReceiptInfoBean genReceiptOfdParseResult(String uploadPath, String fileName) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Both streams are closed by try-with-resources, and any I/O failure is rethrown
        // unchecked.
        try (InputStream ofd = FileServiceFactory.getAttachmentFileService().getInputStream(uploadPath);
             TextExporter exporter = new TextExporter(ofd, text)) {
            exporter.export();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ReceiptRecongnizeDetail detail = new ReceiptRecongnizeDetail();
        int found = 0;
        // The exported bytes are decoded as UTF-8 and split on LF or CRLF line endings.
        for (String line : new String(text.toByteArray(), StandardCharsets.UTF_8).split("\r?\n")) {
            int colon = line.indexOf(':');
            // Only the first colon separates label from value: "Reference: A:B" gives label
            // Reference and value "A:B". Lines without a colon are skipped.
            BiConsumer<ReceiptRecongnizeDetail, String> field = colon < 0 ? null : FIELDS.get(line.substring(0, colon).trim());
            if (field != null) {
                // A label seen twice keeps its last value, though found counts both lines.
                field.accept(detail, line.substring(colon + 1).trim());
                found++;
            }
        }
        ReceiptInfoBean info = new ReceiptInfoBean();
        info.setRecongnizeDetail(detail);
        // The detail is attached even when empty, so errorInfo, not a null detail, signals that
        // nothing was found.
        if (found == 0) {
            info.setErrorInfo(String.format(ResManager.loadKDString("OFD文件%s中没有回单要素。", "OfdFileParseHelper_0", "tmc-bei-common"), fileName));
        }
        return info;
    }
}
