// Host stand-in (Kingdee platform): the base of background task classes; reports progress to its TaskInfo.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private TaskInfo taskInfo;

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public String getTaskId() {
        return taskInfo.getId();
    }

    public void feedbackProgress(int progress) {
        taskInfo.setProgress(progress);
    }

    public abstract void execute(RequestContext ctx, Map<String, Object> params);
}
