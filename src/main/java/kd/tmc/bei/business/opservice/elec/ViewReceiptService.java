/*
 * Merges the files of selected electronic receipts into one in-memory PDF, stores it in the
 * temporary file cache and opens it in the print preview form. openReceiptById cleans the ids,
 * calls getReceiptPdfUrl, and shows a tip when no file was usable. getReceiptPdfUrl reads each PDF
 * or OFD file from the attachment service, converts OFD files to PDF and merges the results.
 */
package kd.tmc.bei.business.opservice.elec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.multipdf.PDFMergerUtility;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.ofd.OfdConvertUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 查看电子回单
 */
public class ViewReceiptService {
    /**
     * 回单文件（PDF、OFD）合并为一个PDF，返回其地址；没有文件时为空串
     */
    public String getReceiptPdfUrl(String pageId, Object[] receiptIds) {
        PDFMergerUtility merger = new PDFMergerUtility();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        merger.setDestinationStream(pdf);
        int files = 0;
        try {
            // Files are merged in the order the query returns the receipts, not the order of
            // receiptIds.
            for (DynamicObject receipt : QueryServiceHelper.query("bei_elecreceipt", "id,uploadfilename", new QFilter[]{new QFilter("id", "in", receiptIds)})) {
                String url = receipt.getString("uploadfilename");
                // The extension check ignores case; blank names and other file types are skipped
                // without error.
                if (EmptyUtil.isBlank(url) || !(url.toLowerCase().endsWith(".pdf") || url.toLowerCase().endsWith(".ofd"))) {
                    continue;
                }
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url.trim())) {
                    byte[] buffer = new byte[8192];
                    // The whole file is buffered in memory, 8 KB at a time, because it may need
                    // OFD conversion before merging.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        file.write(buffer, 0, n);
                    }
                }
                // A file whose content is exactly this text is skipped and not counted.
                if (new String(file.toByteArray(), StandardCharsets.UTF_8).equals("file is not exist")) {
                    continue;
                }
                merger.addSource(new ByteArrayInputStream(url.toLowerCase().endsWith(".ofd") ? OfdConvertUtil.convertToPdfNew(file.toByteArray()) : file.toByteArray()));
                files++;
            }
            // Returning an empty string here makes openReceiptById show its tip instead of opening
            // the preview.
            if (files == 0) {
                return "";
            }
            merger.mergeDocuments(null);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // The cache key depends only on the page, so repeated calls from one page store under the
        // same name; the returned cache URL becomes the preview's src.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().put(pageId + "-receipt.pdf", pdf.toByteArray());
    }

    /**
     * 查看回单文件：这些回单的文件合并为一个PDF，在打印预览中打开；都没有文件时提示
     */
    public void openReceiptById(IFormView view, Object[] ids) {
        List<Long> receiptIds = new ArrayList<>();
        for (Object id : ids) {
            if (EmptyUtil.isNoEmpty(id)) {
                // Ids are trimmed and parsed as long; a non-numeric id throws
                // NumberFormatException.
                receiptIds.add(Long.valueOf(id.toString().trim()));
            }
        }
        if (receiptIds.isEmpty()) {
            // With no usable id there is nothing to show, so the method returns silently without a
            // tip.
            return;
        }
        String receiptPdfUrl = getReceiptPdfUrl(view.getPageId(), receiptIds.toArray());
        if (EmptyUtil.isEmpty(receiptPdfUrl)) {
            view.showTipNotification(ResManager.loadKDString("电子回单文件路径为空，请检查。", "ViewReceiptService_0", "tmc-bei-business"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_printpreview");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("src", receiptPdfUrl);
        parameter.setCaption(ResManager.loadKDString("联查回单", "ViewReceiptService_1", "tmc-bei-business"));
        view.showForm(parameter);
    }
}
