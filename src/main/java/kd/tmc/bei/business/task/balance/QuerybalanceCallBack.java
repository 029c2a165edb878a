/*
 * When the balance-query job's form closes, refreshes the originating view only if it is a list.
 * It then shows a success or error notification based on the returned task status.
 */
package kd.tmc.bei.business.task.balance;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.schedule.api.TaskInfo;

/**
 * 余额查询作业结束：刷新发起的列表并提示结果
 */
public class QuerybalanceCallBack extends AbstractFormPlugin {
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        TaskInfo taskInfo = (TaskInfo) evt.getReturnData();
        if (this.getView() instanceof IListView) {
            ((IListView) this.getView()).refresh();
        }
        // Any status other than COMPLETED is reported as a failure, with the task's message placed
        // into the %s.
        if ("COMPLETED".equals(taskInfo.getStatus())) {
            this.getView().showSuccessNotification(ResManager.loadKDString("每日余额下载完成，点击后台任务可查看下载结果。", "QuerybalanceCallBack_0", "tmc-bei-business"));
        } else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("每日余额下载失败：%s", "QuerybalanceCallBack_1", "tmc-bei-business"), taskInfo.getMessage()));
        }
    }
}
