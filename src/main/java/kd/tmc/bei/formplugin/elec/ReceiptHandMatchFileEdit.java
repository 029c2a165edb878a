/*
 * A form plugin for manually matching bank transaction details with electronic receipt files,
 * which hands the chosen ids back to the form that opened it. Before binding, it reads
 * elecFileIds, transIds and isShowList from the show parameters. It embeds either a list of the
 * transactions or a read-only bill of one of them into detailflex, and stores the transaction ids
 * in the selectdataid field. It then loads the receipt preview into iframeap. Clicking OK parses
 * selectdataid back into ids and returns them together with the original file ids.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.opservice.elec.ViewReceiptService;
import kd.tmc.bei.common.helper.ReceiptPrintHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReceiptHandMatchFileEdit extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(ReceiptHandMatchFileEdit.class);

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never see the OK button.
        addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<Long> elecFileIds = (List<Long>)formShowParameter.getCustomParam("elecFileIds");
        List<Long> transIds = (List<Long>)formShowParameter.getCustomParam("transIds");
        // With no receipt files or no transactions there is nothing to match, so the form closes
        // and none of the embedding, field setting or preview loading runs.
        if (elecFileIds.isEmpty() || transIds.isEmpty()) {
            getView().close();
            return;
        }
        // True shows every passed transaction in a multi-select list; false shows only a single
        // transaction bill.
        boolean isShowList = (Boolean)formShowParameter.getCustomParam("isShowList");
        if (isShowList) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("bei_transdetail");
            listShowParameter.setFormId("bei_incontainer_list");
            listShowParameter.setMultiSelect(true);
            // The rows are pre-selected and the filter below limits the list to the same ids, so
            // the embedded list holds exactly the passed transactions.
            listShowParameter.setSelectedRows(transIds.toArray(new Object[0]));
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.getOpenStyle().setTargetKey("detailflex");
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("660");
            listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            listShowParameter.setAppId("bei");
            listShowParameter.addCustPlugin("kd.tmc.bei.formplugin.elec.BeiIncontainerListPlugin");
            listShowParameter.getCustomParams().put("flexType", "currentdata");
            // The filter change is wrapped between beginInit and endInit on the list filter
            // parameter.
            listShowParameter.getListFilterParameter().beginInit();
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", transIds));
            listShowParameter.getListFilterParameter().endInit();
            getView().showForm(listShowParameter);
        } else {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("bei_transdetail");
            //已勾选的流水默认选中第一个展示
            billShowParameter.setPkId(transIds.get(0));
            billShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            billShowParameter.getOpenStyle().setTargetKey("detailflex");
            billShowParameter.setStatus(OperationStatus.VIEW);
            // Marks the embedded bill as opened from this hand-match view.
            billShowParameter.getCustomParams().put("handMatchView","handMatchView");
            getView().showForm(billShowParameter);
        }
        // For example, transIds [101, 205] is stored as "101,205"; click splits this value on
        // commas and parses each part as a long, so the value must keep that form.
        getModel().setValue("selectdataid",
                transIds.stream().map(Object::toString).collect(Collectors.joining(",")));
        receiptFileInit(elecFileIds);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String sourceKey = source.getKey();
        if (BTN_OK.equals(sourceKey)){

            // For example, "101,205,101" becomes [101, 205] after distinct; an empty value keeps
            // the form open and shows a tip.
            String selectDataIdStr = (String) this.getModel().getValue("selectdataid");
            if (EmptyUtil.isNoEmpty(selectDataIdStr)) {
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                List<Long> selectDataIds = Arrays.stream(selectDataIdStr.split(",")).map(Long::parseLong).distinct().collect(Collectors.toList());
                Map<String,List<Long>> returnMap = new HashMap<>(4);
                // The file ids are passed back exactly as received, while the transaction ids come
                // from selectdataid.
                returnMap.put("elecFileIds",(List<Long>)formShowParameter.getCustomParam("elecFileIds"));
                returnMap.put("transIds",selectDataIds);
                this.getView().returnDataToParent(returnMap);
                getView().close();
            }else {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReceiptMatchEdit_0", "tmc-bei-formplugin"));
            }
        }
    }

    /**
     * Queries the receipts by id and resolves the real upload url of each one that has an
     * uploadfilename. If none do, it shows a tip and leaves the frame as it is. Otherwise it asks
     * ViewReceiptService for a preview url keyed by this page id. Any failure, including an empty
     * url, is logged, hides iframeap and shows a tip.
     */
    private void receiptFileInit(List<Long> elecFileIds) {
        DynamicObjectCollection receipts = QueryServiceHelper
                .query("bei_elecreceipt",
                        "id, uploadfilename",
                        new QFilter[]{new QFilter("id", "in", elecFileIds)});
        // Only whether this set is empty is used below; the urls themselves go no further.
        Set<String> fileUrls = receipts.stream()
                .filter(receipt -> EmptyUtil.isNoEmpty(receipt.getString("uploadfilename")))
                .map(receipt -> ReceiptPrintHelper
                        .getRealUploadUrl(receipt.getString("uploadfilename").trim())).collect(Collectors.toSet());
        if (fileUrls.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("获取电子回单文件路径异常。", "ReceiptFileImportResultEdit_1", "tmc-bei-formplugin"));
            return;
        }
        try {
            ViewReceiptService viewReceiptService = new ViewReceiptService();
            String receiptPdfUrl = viewReceiptService.getReceiptPdfUrl(getView().getPageId(),elecFileIds.toArray(new Object[0]));
            if (EmptyUtil.isEmpty(receiptPdfUrl)) {
                // Throwing here sends the empty-url case through the same catch handling as a
                // service error.
                throw new KDBizException("receiptPdfUrl is null.");
            }
            IFrame iframeap = this.getControl("iframeap");
            iframeap.setSrc(receiptPdfUrl);
        } catch (Exception e) {
            logger.error("电子回单文件预览异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            this.getView().setVisible(false, new String[]{"iframeap"});
            this.getView().showTipNotification(ResManager.loadKDString("电子回单文件预览异常。", "ReceiptFileImportResultEdit_2", "tmc-bei-formplugin"));
        }
    }
}
