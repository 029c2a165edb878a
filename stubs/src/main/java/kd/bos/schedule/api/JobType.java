// Host stand-in (Kingdee platform): kinds of background job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
