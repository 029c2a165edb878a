// Host stand-in (Kingdee platform): follows a task and, at its end, calls the job's close callback on the page
// that started it, with the TaskInfo as return data.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        FormView view = Host.page(jobFormInfo.getParentPageId());
        if (taskInfo.isTaskEnd() && view != null && jobFormInfo.getCloseCallBack() != null) {
            Host.callBack(view, jobFormInfo.getCloseCallBack(),
                    new ClosedCallBackEvent(view, jobFormInfo.getCloseCallBack().getActionId(), taskInfo));
        }
    }
}
