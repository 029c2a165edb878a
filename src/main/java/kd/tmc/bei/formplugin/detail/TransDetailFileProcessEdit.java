/*
 * Shows a progress page that starts importing the passed files as soon as its data is bound. It
 * chooses the statement import task or the transaction detail import task by the custom parameter
 * entityName, and gives the task this page's id, the app id and the data JSON. The progress bar
 * reads progress, rest and taskResult from the page cache. At 100 it returns the result to the
 * parent and closes. A confirmed cancel stores a flag in the app cache under "importCancel" plus
 * the page id, then closes.
 */
package kd.tmc.bei.formplugin.detail;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tmc.bei.formplugin.elec.ElecStatementFileImportTask;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 进度条界面导入
 *
 */
public class TransDetailFileProcessEdit extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(TransDetailFileProcessEdit.class);

    @Override
    public void initialize() {
        super.initialize();
        ProgressBar progressBar = (ProgressBar) this.getView().getControl("progressbarap");
        // The listener is attached and the bar started only while the percent is 0, then the
        // percent is set to 1. A later initialize on the same page therefore neither adds a second
        // listener nor restarts the bar.
        if (progressBar.getPercent() == 0) {
            progressBar.addProgressListener(this);
            progressBar.start();
            progressBar.setPercent(1, ResManager.loadKDString("开始执行...", "ElecImageUploadEdit_12",
                    "tmc-bei-formplugin"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The import task is submitted each time data is bound, with no check for a task already
        // running.
        this.beginTask();
    }

    /**
     * 开始导入任务
     */
    private void beginTask() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String data = (String) parameter.getCustomParam("data");
        logger.info("TransDetailFileProcessEdit data : {}", data);
        String appId = parameter.getAppId();
        // When the form has no app id, the service app id is used instead.
        if (EmptyUtil.isBlank(appId)) appId = parameter.getServiceAppId();
        String entityName = (String) parameter.getCustomParam("entityName");
        if ("bei_elecstatement".equals(entityName)) {
            logger.info("TransDetailFileProcessEdit PageId : {}", this.getView().getPageId());
            ElecStatementFileImportTask task = new ElecStatementFileImportTask(this.getView().getPageId(), appId, data);
            ThreadPools.executeOnceIncludeRequestContext("ElecStatementFileImportTask", task);
        } else {
            TransDetailImportTask task = new TransDetailImportTask(this.getView().getPageId(), appId, data);
            ThreadPools.executeOnceIncludeRequestContext("importtask", task);
        }
    }

    /**
     * 导入数据进度条执行
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        // 获取进度
        int progress = this.getPageCache().get("progress") == null ? 10 : Integer.parseInt(this.getPageCache().get("progress"));
        // A missing progress value reads as 10. Below 100 the value is shown as a label, for
        // example "40%". A missing rest value shows as about 5 seconds remaining.
        if (progress < 100) {
            //progress小于100时，设置当前进度
            evt.setProgress(progress);
            this.getModel().setValue("percent", progress + "%");
            String rest = this.getPageCache().get("rest");
            rest = EmptyUtil.isBlank(rest) ? "5" : rest;
            this.getModel().setValue("tip",
                    ResManager.loadKDString("正在进行数据导入，大约剩余%ss。", "TransDetailFileProcessEdit_0",
                            "tmc-bei-formplugin", new Object[]{rest}));
        } else {
            // progress等于100时，回传任务结果并关闭界面
            evt.setProgress(100);
            String taskResult = this.getPageCache().get("taskResult");
            // A blank task result is reported to the parent as "success". The parent gets this
            // plain string, not a map, and then the view closes.
            taskResult = EmptyUtil.isNotBlank(taskResult) ? taskResult : "success";
            this.getView().returnDataToParent(taskResult);
            this.getView().close();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("cancelimport".equals(args.getOperateKey())) {
            // The confirm dialog's callback id must match the one checked in confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("您确认要终止导入任务?", "ImportingPlugin_12", "bos-import"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CLOSE_CONFIRMED_SUSPEND", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("CLOSE_CONFIRMED_SUSPEND".equals(callBackId)) {
            // The flag is the string "true", keyed by "importCancel" plus this page's id, in the
            // app cache of the form's app id. The view closes right after the flag is stored.
            AppCache.get(this.getView().getFormShowParameter().getAppId())
                    .put("importCancel" + this.getView().getPageId(), Boolean.TRUE.toString());
            this.getView().close();
        }
    }
}
