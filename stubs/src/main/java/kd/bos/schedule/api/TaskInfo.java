// Host stand-in (Kingdee platform): a dispatched job's task: its progress and end.
package kd.bos.schedule.api;

public class TaskInfo {
    private final String id;
    private int progress;
    private boolean taskEnd;
    private String status = "RUNNING";
    private String message;

    public TaskInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    /** RUNNING, COMPLETED or FAILED. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
