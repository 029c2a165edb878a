// Host stand-in (Kingdee platform): the job scheduler. dispatch records the task (entity sch_task, with its creator)
// and runs the job's task class at once, keeping its progress and end in a TaskInfo.
package kd.bos.servicehelper.schedule;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Ref;
import kd.bos.host.Store;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    private static final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();

    public static void clear() {
        tasks.clear();
    }

    public static String dispatch(JobInfo jobInfo) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("sch_task"));
        record.set("name", jobInfo.getName());
        record.set("creator", new Ref("bos_user", jobInfo.getRunByUserId()));
        record.set("createtime", new Date());
        String taskId = String.valueOf(Store.save(record));
        TaskInfo taskInfo = new TaskInfo(taskId);
        tasks.put(taskId, taskInfo);
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskInfo(taskInfo);
            // Runs in the caller's thread, unlike the platform scheduler's background run, so
            // dispatch returns only once the task has ended.
            task.execute(RequestContext.get(), jobInfo.getParams());
            taskInfo.setStatus("COMPLETED");
        } catch (Exception e) {
            taskInfo.setStatus("FAILED");
            taskInfo.setMessage(e.getMessage());
        }
        taskInfo.setProgress(100);
        taskInfo.setTaskEnd(true);
        return taskId;
    }

    public static TaskInfo queryTask(String taskId) {
        return tasks.get(taskId);
    }
}
