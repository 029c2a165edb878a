/*
 * Times named steps and logs their totals. start opens a step, nextStep closes the open step and
 * opens the next one, and stop closes the open step. printSummary logs every closed step.
 */
package kd.tmc.fbp.common.compare;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分步计时，结束时输出每步耗时
 */
public class StopWatchWithSummary {
    private static final Log LOGGER = LogFactory.getLog(StopWatchWithSummary.class);
    /**
     * Holds the total milliseconds per step name, keeping the order in which each name was first
     * closed.
     */
    private final Map<String, Long> steps = new LinkedHashMap<>();
    private String step;
    private long stepStart;

    public static StopWatchWithSummary createUnstarted() {
        return new StopWatchWithSummary();
    }

    public void start(String stepName) {
        step = stepName;
        stepStart = System.currentTimeMillis();
    }

    public void nextStep(String stepName) {
        stop();
        start(stepName);
    }

    public void stop() {
        if (step != null) {
            // Repeated names add up: a step named load that runs 30 ms and later 20 ms is logged
            // as load: 50ms. With no open step, stop does nothing.
            steps.merge(step, System.currentTimeMillis() - stepStart, Long::sum);
            step = null;
        }
    }

    /**
     * A step that is still open is not counted, so stop must be called before the summary to
     * include it.
     */
    public void printSummary() {
        StringBuilder summary = new StringBuilder();
        steps.forEach((name, ms) -> summary.append(name).append(": ").append(ms).append("ms; "));
        LOGGER.info(summary.toString());
    }
}
