/*
 * A print plugin that merges a bank electronic receipt into a custom print layout as an image. It
 * loads the receipt whose id is the print's main row id. For the custom source named EleReceipt,
 * it adds one row whose first configured field holds an image path. The image comes from the
 * imaging system when fileserverurl is set. Otherwise it comes from PDF-to-PNG conversion of a pdf
 * file, OFD-to-PDF-to-PNG conversion of an ofd file, or conversion with type "image" for any other
 * file. Only the first converted page reaches the print, and no row is added when fileflag is not
 * true.
 */
package kd.tmc.bei.formplugin.elec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.ocr.impl.ScanServiceImpl;
import kd.tmc.bei.business.ocr.invoke.ScanSystemFactory;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.ofd.OfdConvertUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 将银行电子回单与自制打印单进行合并
 */
public class ReceiptPrintNewPlugin extends AbstractPrintPlugin {

    private static final Log logger = LogFactory.getLog(ReceiptPrintNewPlugin.class);
    /**
     * Rows are added only for the custom data source with this name.
     */
    private static final String SOURCE_TAG = "EleReceipt";
    private static final String USERNAME = "username";

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);

        CustomDataSource dataSource = evt.getDataSource();
        DataRowSet mainDataRow = dataSource.getMainDataRow();
        // The main row's id field is cast to Long and used as the receipt id.
        Long receiptId = (Long) mainDataRow.getField("id").getValue();
        //查询电子回单
        DynamicObject receipt = QueryServiceHelper.queryOne("bei_elecreceipt",
                "id, billno, company.name, fileflag, username, uploadfilename, fileserverurl, bank.bank_cate.number",
                new QFilter[]{new QFilter("id", "=", receiptId)});
        String receiptUrlError = new BeiBizResource().getGetEreceipturlError();
        // The receipt lookup and this error happen before the source name check, so they run for
        // every custom data source.
        if (EmptyUtil.isEmpty(receipt)) {
            throw new KDBizException(receiptUrlError);
        }
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        List<String> queryField = dataSource.getQueryField();
        if (!SOURCE_TAG.equals(dataSource.getDsName())) {
            return;
        }
        if (queryField.isEmpty()) {
            logger.error(ResManager.loadKDString("自定义数据源EleReceipt中未配置字段。", "ReceiptPrintNewPlugin_0", "tmc-bei-formplugin"));
            return;
        }
        // Only the first configured field receives the image; any further fields stay unset.
        String pngField = queryField.get(0);
        Boolean fileFlag = receipt.getBoolean("fileflag");
        // A null fileflag is treated the same as false, so no row is added.
        if (!Boolean.TRUE.equals(fileFlag)) {
            return;
        }
        String uploadFileName = ReceiptPrintHelper.getRealUploadUrl(receipt);
        if (StringUtils.isBlank(uploadFileName)) {
            logger.error(receiptUrlError);
            throw new KDBizException(receiptUrlError);
        }
        String fileServerUrl = receipt.getString("fileserverurl");
        // fileserverurl takes precedence. For example, an empty fileserverurl with upload path
        // "x/r.pdf" gives fileUrl "x/r.pdf", which goes to the pdf branch.
        String fileUrl = !EmptyUtil.isEmpty(fileServerUrl) ? fileServerUrl : uploadFileName;
        if (fileUrl.isEmpty()) {
            throw new KDBizException(receiptUrlError);
        }
        if (!EmptyUtil.isEmpty(fileServerUrl)) {
            Long userId = RequestContext.get().getCurrUserId();
            DynamicObjectCollection userObj = QueryServiceHelper.query("bos_user", "id,phone", new QFilter("id", "=", userId).toArray());
            DynamicObjectCollection configObj = QueryServiceHelper.query("bas_imageconfig", "imageurl,clientid,clientsecret", new QFilter("enable", "=", "A").toArray());
            if (EmptyUtil.isEmpty(configObj)) {
                throw new KDBizException(ResManager.loadKDString("影像系统配置基础资料不可用，请先维护该数据。", "ReceiptPrintNewPlugin_1", "tmc-bei-formplugin"));
            }
            ScanSystemFactory.getScanService();
            // Fetches the image with the first enabled imaging config's client id, secret and url,
            // plus the current user's phone and fileServerUrl. The stream is then uploaded as
            // receipt.png.
            InputStream image = ScanServiceImpl.getImage(configObj.get(0).getString("clientid"), configObj.get(0).getString("clientsecret"), configObj.get(0).getString("imageurl"), userObj.get(0).getString("phone"), fileServerUrl);
            fileUrl = getCurrentPath("receipt.png", image);
        } else if (fileUrl.endsWith("pdf") || fileUrl.endsWith("PDF")) {
            logger.info("pdfReceipt Url：" + uploadFileName);
            List<String> uploadPathList = fillCurrentPath(null, fileUrl, "pdf", receipt);
            // A multi-page PDF uploads every page, but only the first page's path is printed.
            fileUrl = uploadPathList.stream().findFirst().orElse("");
        } else if (uploadFileName.endsWith("ofd") || uploadFileName.endsWith("OFD")) {
            logger.info("ofdReceipt url：" + uploadFileName);
            try {
                // The OFD bytes are read from the attachment service and converted to PDF in
                // memory. The PDF is then passed to fillCurrentPath as a stream with a null url.
                byte[] bytes = OfdConvertUtil.convertToPdfNew(getFileBytes(uploadFileName));
                InputStream inputStream = new ByteArrayInputStream(bytes);
                List<String> uploadPathList = fillCurrentPath(inputStream, null, "pdf", receipt);
                fileUrl = uploadPathList.stream().findFirst().orElse("");
            } catch (Exception e) {
                logger.error("ofdConvert2Pdf Fail: " + uploadFileName + " " + e.getMessage());
                // 转换失败时不把OFD路径当作图片放入打印
                fileUrl = "";
            }
        } else {
            logger.info("FileReceipt url：" + uploadFileName);
            List<String> uploadPathList = fillCurrentPath(null, fileUrl, "image", receipt);
            fileUrl = uploadPathList.stream().findFirst().orElse("");
        }
        // An empty path from any branch skips the row instead of printing a broken image.
        if (EmptyUtil.isEmpty(fileUrl)) {
            logger.warn(receipt.getString("billno") + " fileUrl after convert is empty.");
            return;
        }
        DataRowSet rowSet = new DataRowSet();
        rowSet.put(pngField, new ImageField(fileUrl));
        customDataRows.add(rowSet);
    }

    /**
     * Converts the file to PNG pages, reading from fileUrl when it is non-empty and from the
     * stream otherwise, and passes on the receipt's bank category number. Each page is uploaded as
     * receipt0.png, receipt1.png and so on, and the paths are returned in page order. Any
     * exception is logged and rethrown as a receipt download error.
     */
    private List<String> fillCurrentPath(InputStream inputStream, String fileUrl, String fileType, DynamicObject receipt) {
        List<String> uploadPathList = new ArrayList<>(4);
        try {
            long timeMillis = System.currentTimeMillis();
            List<byte[]> imagePages;
            if (EmptyUtil.isNoEmpty(fileUrl)) {
                imagePages = ReceiptPrintHelper.pdfToPng(null, fileUrl, fileType, receipt.getString("bank.bank_cate.number"));
            } else {
                imagePages = ReceiptPrintHelper.pdfToPng(inputStream, null, fileType, receipt.getString("bank.bank_cate.number"));
            }
            logger.info("Pdf2PngCosttime: " + (System.currentTimeMillis() - timeMillis));
            for (int i = 0; i < imagePages.size(); i++) {
                byte[] image = imagePages.get(i);
                uploadPathList.add(getCurrentPath("receipt" + i + ".png", new ByteArrayInputStream(image)));
            }
            return uploadPathList;
        } catch (Exception e) {
            logger.error("pdfToPng Exception: " + ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(new BeiBizResource().getReceiptDownloadError());
        }
    }

    /**
     * Reads the attachment in chunks of 1024 bytes until the stream ends.
     */
    private byte[] getFileBytes(String sourceUrl) throws IOException {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream ins = fs.getInputStream(sourceUrl)) {
            int len;
            while ((len = ins.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        }
        bos.close();
        // If the content, decoded in the platform default charset, contains the text "file is not
        // exist", an empty array is returned instead of that text.
        if (bos.toString().contains("file is not exist")){
            return new byte[0];
        }
        return bos.toByteArray();
    }

    /**
     * png文件上传至附件并获取到图片URL地址
     *
     * @param pngSuffixName 需要保存的文件名，后缀名为png
     * @param inputStream   字节码流
     * @return png保存的实际路径
     */
    private String getCurrentPath(String pngSuffixName, InputStream inputStream) {
        // The storage route is generated from the file name before the stream is checked, so it
        // appears in the failure log either way.
        String pngStoreRoute = ReceiptPrintHelper.generateUploadPath(pngSuffixName);
        String imagePath;
        if (inputStream == null) {
            logger.error("ReceiptPrintNewPlugin uploadPngToServer Fail: fileStream is Empty.");
            imagePath = "";
        } else {
            imagePath = ReceiptPrintHelper.uploadPngToServer(pngSuffixName, pngStoreRoute, inputStream);
        }
        if (StringUtils.isBlank(imagePath)) {
            logger.error("ReceiptPrintNewPlugin uploadPngToServer Fail: {}", pngStoreRoute);
        }
        // The path is resolved even after a failed upload; that failure is only logged, not
        // thrown.
        String currentPath = FileServiceExtFactory.getImageFileServiceExt().getRealPath("/" + imagePath);
        logger.info("ReceiptPrintNewPlugin pngCurrentPath: {}", currentPath);
        return currentPath;
    }
}
