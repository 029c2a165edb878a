/*
 * Opens the progress form as a modal when a balance-query background task is clicked, passing the
 * clicked task's id as the taskid custom parameter.
 */
package kd.tmc.bei.business.task.balance;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;

/**
 * 点击余额查询的后台任务：打开查询进度界面
 */
public class QuerybalanceProgressClick extends AbstractFormPlugin {
    @Override
    public void click(EventObject evt) {
        // The event source is cast to the clicked TaskInfo.
        TaskInfo taskInfo = (TaskInfo) evt.getSource();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bei_querybalanceprogress");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("taskid", taskInfo.getId());
        this.getView().showForm(parameter);
    }
}
