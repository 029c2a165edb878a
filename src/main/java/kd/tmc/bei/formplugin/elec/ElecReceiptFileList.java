/*
 * Electronic receipt list plugin that turns successful toolbar operations into follow-up forms and
 * refreshes the list when those forms close. afterDoOperation dispatches on the operation key. It
 * opens the image import dialog, sends the selected unmatched receipts to the matching page, or
 * builds a scan-system URL and opens the fast scan dialog. The close-callback action ids
 * "importImage" and "fastscan" set in showForm link each dialog to its branch in closedCallBack.
 * That method shows the import summary and reloads "billlistap".
 */
package kd.tmc.bei.formplugin.elec;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.ocr.invoke.ScanSystemFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 电子回单列表插件
 */
public class ElecReceiptFileList extends AbstractTmcBillBaseList implements UploadListener {
    /**
     * Logs the start and end of a fast scan session, from the operation and from its close
     * callback.
     */
    private static final Log logger = LogFactory.getLog(ElecReceiptFileList.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the upload listener of the "toolbarap" toolbar control; the
        // cast requires that control to be a Toolbar.
        Toolbar toolbar = (Toolbar)this.getControl("toolbarap");
        toolbar.addUploadListener(this);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Follow-up forms open only when the operation returned a result and it succeeded; a
        // failed operation falls through with no dialog.
        if (!EmptyUtil.isEmpty(operationResult)) {
            boolean success = operationResult.isSuccess();
            if (success) {
                String operateKey = args.getOperateKey();
                switch (operateKey) {
                    case "importimage"://图像导入
                        FormShowParameter showForm= new FormShowParameter();
                        showForm.setFormId("bei_importimage");
                        showForm.getOpenStyle().setShowType(ShowType.Modal);
                        // The action id "importImage" must match the string checked in
                        // closedCallBack, or the import result is never shown.
                        showForm.setCloseCallBack(new CloseCallBack(this, "importImage"));
                        this.getView().showForm(showForm);
                        break;
                    case "match"://电子回单匹配
                        executeMatch();
                        break;
                    case "scan"://快速扫描
                        executeScan();
                        break;
                    case"cancelmatch":
                        this.getView().showSuccessNotification(ResManager.loadKDString("电子回单与交易明细取消匹配成功。",
                                "ElecReceiptFileList_2", "tmc-bei-formplugin", new Object[0]));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * 执行电子回单匹配
     */
    private void executeMatch() {
        // An empty selection returns without any message.
        List<Long> ids = getSelectedIdList();
        if (ids.size() == 0) {
            return;
        }
        // Re-reads the selected receipts so the match flag is current rather than taken from the
        // list row.
        DynamicObjectCollection receipts = QueryServiceHelper.query("bei_elecreceipt", "id,accountbank.id,ismatch",
                new QFilter[]{new QFilter("id", "in", ids)});
        List<DynamicObject> unmatchedReceipts = new ArrayList<>();
        List<Long> sendIds= new ArrayList<>();
        for (DynamicObject receipt : receipts) {
        	// Already matched receipts are skipped; for example, selecting three receipts with one
        	// matched sends two ids.
        	if(receipt.getBoolean("ismatch")){
                continue;
            }
        	unmatchedReceipts.add(receipt);
            sendIds.add((Long)receipt.get("id"));
        }
        // When every selected receipt is already matched, the user gets a tip and no page opens.
        if (unmatchedReceipts.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("所选单据全部已匹配交易明细的数据，请重新选择。",
                    "ElecReceiptFileList_0", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showForm = new FormShowParameter();
        // The ids travel as a JSON array string such as [101,102] in the custom parameter "ids".
        // The matching page opens in a new tab with no close callback, so this list is not
        // refreshed afterwards.
        String idsJson = JSON.toJSONString(sendIds);
        showForm.setCustomParam("ids", idsJson);
        showForm.setFormId("bei_receiptmatch");
        showForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showForm);
    }

    //执行快速扫描
    private void executeScan() {
        logger.info("===============快速扫描开始");
        //获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        // Fetches the current user's phone, which the scan service receives along with the image
        // system credentials.
        DynamicObjectCollection userObj = QueryServiceHelper.query("bos_user", "id,phone", new QFilter("id", "=", userId).toArray());
        // Only image configurations whose enable field equals "A" are considered.
        DynamicObjectCollection configObj = QueryServiceHelper.query("bas_imageconfig",
                "imageurl,clientid,clientsecret", new QFilter[]{new QFilter("enable", "=", "A")});
        if (EmptyUtil.isEmpty(configObj)) {
            this.getView().showTipNotification(ResManager.loadKDString("影像系统配置基础资料不可用，请先维护该数据。",
                    "ElecReceiptFileList_1", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        // Only the first enabled configuration row is used. The code also expects the user query
        // to return a row.
        String scanUrl = ScanSystemFactory.getScanService().getScanSystem(configObj.get(0).getString("clientid"),
                configObj.get(0).getString("clientsecret"), configObj.get(0).getString("imageurl"), userObj.get(0).getString("phone"));
        FormShowParameter showForm= new FormShowParameter();
        showForm.setCustomParam("url",scanUrl);
        showForm.setFormId("bei_fastscan");
        // Closing the scan dialog triggers the "fastscan" branch, which refreshes the list so
        // scanned receipts appear.
        showForm.setCloseCallBack(new CloseCallBack(this, "fastscan"));
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showForm);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("importImage".equals(event.getActionId())) {
            Map<String, String> returnData = (Map<String, String>) event.getReturnData();
            // If the import dialog returns no data, the summary form is skipped, but the list is
            // still refreshed below.
            if(returnData!=null) {
                String fieldJson = returnData.get("fieldJson");
                // A null parse result is replaced by an empty map so the summary form always
                // receives a map.
                Map<String, String> fieldMap = (Map<String, String>) JSON.parseObject(fieldJson, Map.class);
                if (fieldMap == null) {
                    fieldMap = new HashMap<String, String>();
                }
                String total = returnData.get("total");
                // The "total" entry must be a decimal integer string, because Integer.parseInt
                // throws on anything else.
                resultHandler(fieldMap, Integer.parseInt(total));
            }
            // The list is reloaded so that newly imported receipts show up.
            BillList  billlistap = this.getControl("billlistap");
            billlistap.refresh();
        }else if("fastscan".equals(event.getActionId())) {
            BillList  billlistap = this.getControl("billlistap");
            logger.info("===============快速扫描结束");
            billlistap.refresh();
        }
    }

    /**
     * 回调显示
     */
    private void resultHandler(Map<String, String> fieldMap, int total) {
        // Opens the "bei_importafter" modal and passes it the per-field import results under
        // "result" and the imported count under "total".
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("bei_importafter");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customMap = new HashMap<String, Object>(4);
        customMap.put("result", fieldMap);
        customMap.put("total", total);
        showForm.setCustomParams(customMap);
        this.getView().showForm(showForm);
    }
    
}
