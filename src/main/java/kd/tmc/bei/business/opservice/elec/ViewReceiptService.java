package kd.tmc.bei.business.opservice.elec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.multipdf.PDFMergerUtility;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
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
            for (DynamicObject receipt : QueryServiceHelper.query("bei_elecreceipt", "id,uploadfilename", new QFilter[]{new QFilter("id", "in", receiptIds)})) {
                String url = receipt.getString("uploadfilename");
                if (EmptyUtil.isBlank(url) || !(url.toLowerCase().endsWith(".pdf") || url.toLowerCase().endsWith(".ofd"))) {
                    continue;
                }
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url.trim());
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    file.write(buffer, 0, n);
                }
                if (new String(file.toByteArray(), java.nio.charset.StandardCharsets.UTF_8).equals("file is not exist")) {
                    continue;
                }
                merger.addSource(new ByteArrayInputStream(url.toLowerCase().endsWith(".ofd") ? OfdConvertUtil.convertToPdfNew(file.toByteArray()) : file.toByteArray()));
                files++;
            }
            if (files == 0) {
                return "";
            }
            merger.mergeDocuments(null);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().put(pageId + "-receipt.pdf", pdf.toByteArray());
    }

    /**
     * 打开回单：一张时打开回单本身（查看状态），多张时打开这些回单的列表
     */
    public void openReceiptById(IFormView view, Object[] ids) {
        List<Long> receiptIds = new ArrayList<>();
        for (Object id : ids) {
            if (EmptyUtil.isNoEmpty(id)) {
                receiptIds.add(Long.valueOf(id.toString().trim()));
            }
        }
        if (receiptIds.size() == 1) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("bei_elecreceipt");
            parameter.setPkId(receiptIds.get(0));
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
        } else if (receiptIds.size() > 1) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId("bei_elecreceipt");
            parameter.getListFilterParameter().setFilter(new QFilter("id", "in", receiptIds));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
        }
    }
}
