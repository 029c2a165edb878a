/*
 * List plugin that guards and follows up two kinds of operations on transaction-detail rows. For
 * torenote it cancels unless exactly one row is selected. After a successful run it opens a modal
 * form for that row, and the form's close callback reports success and refreshes the list. For
 * markrenote and cancelmarkrenote it writes a log entry through the cas RefundService before the
 * operation and records the operation result against that entry afterwards, refreshing on success.
 * The two hooks share markLogId, so the before hook must run first for the after hook to update a
 * log.
 */
package kd.tmc.bei.formplugin.detail;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易流水退票列表插件
 */
public class TransDetailRenoteList extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(TransDetailRenoteList.class);
    private static final String OP_TO_RENOTE = "torenote";
    private static final String RENOTE_CALL_BACK = "RENOTE_CALL_BACK";
    private static final List<String> MARK_OP = Arrays.asList("markrenote", "cancelmarkrenote");
    /**
     * Holds the id returned by insertMarkLog in beforeDoOperation, which afterDoOperation passes
     * to updateLogResult; afterwards it holds whatever updateLogResult returns.
     */
    private Long markLogId;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        ListSelectedRowCollection selectedRows = getSelectedRows();
        String operateKey = operate.getOperateKey();
        if (OP_TO_RENOTE.equals(operateKey)) {
            // Zero or several selected rows cancel the operation, which also keeps getSelectId
            // from reading an empty selection after a successful run.
            if (selectedRows.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择一笔退票流水进行退票处理。", "TransDetailRenoteList_1", "tmc-bei-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (MARK_OP.contains(operateKey)) {
            if (!selectedRows.isEmpty()) {
                Object id = selectedRows.get(0).getPrimaryKeyValue();
                // Only the first selected row is logged; if loading it or calling the service
                // fails, the error is logged and the operation is not cancelled.
                try {
                    DynamicObject transDetailBill = BusinessDataServiceHelper.loadSingle(id, getModel().getDataEntityType().getName(), "id,billno,company,currency");
                    this.markLogId = (Long) DispatchServiceHelper.invokeBizService("fi", "cas", "RefundService", "insertMarkLog", new Object[] {transDetailBill, operateKey});
                } catch (Exception e) {
                    logger.error("insert mark op log error", e);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        if (opResult != null && opResult.isSuccess() && OP_TO_RENOTE.equals(operateKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("cas_detail_renote");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("detailId", getSelectId());
            parameter.setCloseCallBack(new CloseCallBack(this, RENOTE_CALL_BACK));
            getView().showForm(parameter);
        }

        if (MARK_OP.contains(operateKey)) {
            if (opResult != null && opResult.isSuccess()) {
                getView().invokeOperation("refresh");
            }

            // Runs whether or not the operation succeeded, so failed results are recorded too; it
            // is skipped when no log id is held.
            if (EmptyUtil.isNoEmpty(markLogId)) {
                try {
                    markLogId = (Long) DispatchServiceHelper.invokeBizService("fi", "cas", "RefundService", "updateLogResult", new Object[] {this.markLogId, opResult});
                } catch (Exception e) {
                    logger.error("update mark op log error", e);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only a close with return data exactly "success" from the form opened above shows the
        // message and refreshes.
        if (RENOTE_CALL_BACK.equals(event.getActionId()) && "success".equals(event.getReturnData())) {
            String successMsg = ResManager.loadKDString("退票处理成功。", "TransDetailRenoteList_2", "tmc-bei-formplugin", new Object[0]);
            getView().showSuccessNotification(successMsg);
            getView().invokeOperation("refresh");
        }
    }

    private Object getSelectId() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        ListSelectedRow selectedRow = selectedRows.get(0);
        return selectedRow.getPrimaryKeyValue();
    }
}
