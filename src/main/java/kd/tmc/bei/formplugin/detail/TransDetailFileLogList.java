/*
 * Previews the original file of the focused log row when the viewrecfile operation finishes. It
 * looks up the row's fileurl, reads the whole file from the attachment file service into memory
 * and turns the bytes into a preview URL with NotePrintService. It then opens bos_printpreview in
 * a new main tab through the parent view. A blank path or a blank URL stops quietly, leaving only
 * a log line.
 */
package kd.tmc.bei.formplugin.detail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.print.NotePrintService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class TransDetailFileLogList extends AbstractTmcBillBaseList {
    private static final Log logger = LogFactory.getLog(TransDetailFileLogList.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("viewrecfile".equals(operateKey)) {
            showDetailPdfForm();
        }
    }

    /**
     * 显示回单pdf图片
     */
    private void showDetailPdfForm() {
        // 1、获取对应的原始文件路径
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRow selectedRow = list.getCurrentSelectedRowInfo();
        // The file path is read by querying the log entity on the focused row's primary key, not
        // taken from the list columns.
        DynamicObject obj = QueryServiceHelper.queryOne("bei_transdetail_file_log", "fileurl",
                new QFilter("id", "=", selectedRow.getPrimaryKeyValue()).toArray());
        String sourcePdf = obj.getString("fileurl");
        // A blank path ends the action with only an info log and nothing shown to the user.
        if (EmptyUtil.isBlank(sourcePdf)) {
            logger.info("source pdf is empty");
            return;
        }

        // 2、生成pdf预览地址
        String pdfUrl = getPdfUrl(sourcePdf);
        if (EmptyUtil.isBlank(pdfUrl)) {
            logger.info("can`t find pdf content");
            return;
        }

        // 3、打开bos_printpreview预览pdf文件
        FormShowParameter parm = new FormShowParameter();
        parm.setFormId("bos_printpreview");
        parm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parm.setCustomParam("src", pdfUrl);
        parm.setCaption(ResManager.loadKDString("查看文件", "TransDetailFileLogList_0", "tmc-bei-formplugin"));

        IFormView view = this.getView();
        // The preview form is shown on the parent view, and sendFormAction is then called with
        // that parent view as its target.
        view.getParentView().showForm(parm);
        view.sendFormAction(view.getParentView());
    }

    /**
     * 获取pdf文件字节流
     *
     * @param sourceUrl pdf文件地址
     * @return pdf字节流
     */
    private byte[] getPdfPutStream(String sourceUrl) throws IOException {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        InputStream ins = fs.getInputStream(sourceUrl);
        // The file is copied in 1024-byte chunks until read returns -1, so the whole file is held
        // in memory.
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = ins.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        ins.close();
        // The content is scanned as text for that phrase. A match yields an empty array, which is
        // still passed on to createPdfUrl.
        if (bos.toString().contains("file is not exist")) return new byte[0];
        return bos.toByteArray();
    }

    /**
     * 获取pdf文件地址
     *
     * @param sourcePdf pdf文件地址
     */
    private String getPdfUrl(String sourcePdf) {
        try {
            // An IOException from reading is logged, and null is returned, which showDetailPdfForm
            // treats as a blank URL.
            byte[] cache = getPdfPutStream(sourcePdf);
            NotePrintService notePrintService = new NotePrintService();
            LocaleString localeString = new LocaleString("transdetail");
            return notePrintService.createPdfUrl(localeString, cache);
        } catch (IOException e) {
            logger.error("source pdf {} read fail: {}", sourcePdf, e.getMessage());
        }
        return null;
    }
}
