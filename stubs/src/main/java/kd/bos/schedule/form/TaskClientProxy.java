// Host stand-in (Kingdee platform): the client's list of background tasks; clicking one runs its click class
// (a form plugin bound to the page that started it, whose click event has the TaskInfo as source).
package kd.bos.schedule.form;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.control.events.ClickListener;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
    private static final Map<String, Object[]> tasks = new LinkedHashMap<>();

    public static void clear() {
        tasks.clear();
    }

    public static boolean isExistTask(String taskId) {
        return tasks.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        tasks.put(taskInfo.getId(), new Object[]{view, jobFormInfo, taskInfo});
    }

    /** The user clicks the task's progress in the page header (the last task added when taskId is null). */
    public static void click(String taskId) {
        Object[] task = taskId != null ? tasks.get(taskId) : tasks.values().stream().reduce((a, b) -> b).orElse(null);
        if (task == null) {
            throw new IllegalStateException("no background task");
        }
        try {
            Object handler = Class.forName(((JobFormInfo) task[1]).getClickClassName()).getDeclaredConstructor().newInstance();
            ((IFormPlugin) handler).setView((IFormView) task[0]);
            ((ClickListener) handler).click(new EventObject(task[2]));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
