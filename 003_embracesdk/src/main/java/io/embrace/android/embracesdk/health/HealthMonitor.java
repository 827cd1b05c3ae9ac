/*
 * Owns the health-check thread for one Looper and offers start, stop and queries over the stall
 * intervals it records. Start and stop are synchronized and tracked by isRunning. Restarting after
 * a stop swaps in a new thread, whose interval list begins empty. Range and session queries read
 * the current thread's list, which is empty before that thread has started.
 */
package io.embrace.android.embracesdk.health;

import android.os.Looper;
import android.util.Log;

import io.embrace.android.embracesdk.AnrInterval;
import io.embrace.android.embracesdk.EmbraceLogger;
import io.embrace.android.embracesdk.FilterableUtils;
import io.embrace.android.embracesdk.Session;

import java.util.List;

public class HealthMonitor {

    static final int RUN_HEALTH_CHECK = 1;
    static final int SEND_HEARTBEAT = 2;
    static final int RESPOND_HEARTBEAT = 3;
    /**
     * Checks run every 200 ms, and a heartbeat unanswered for more than 1000 ms counts as a stall,
     * so detection can trail the threshold by about one check interval.
     */
    static final int EMBRACE_ANR_CHECK_INTERVAL_IN_MILLISECONDS = 200;
    static final int EMBRACE_ANR_THRESHOLD_IN_MILLISECONDS = 1000;
    private final static String TAG = "HealthMonitor";

    final Looper looper;
    volatile HealthCheckHandlerThread healthCheckHandlerThread;
    boolean isRunning = false;

    public HealthMonitor(Looper looper) {
        if (looper == null) {
            EmbraceLogger.logError("looper is null");
        }
        this.looper = looper;
        this.healthCheckHandlerThread = new HealthCheckHandlerThread(HealthCheckHandlerThread.NAME, looper);
    }

    public synchronized void start() {
        if (!isRunning) {
            // A thread runs only once, so a start after a stop runs a new one.
            if (healthCheckHandlerThread.getState() == Thread.State.TERMINATED) {
                healthCheckHandlerThread = new HealthCheckHandlerThread(HealthCheckHandlerThread.NAME, looper);
            }
            healthCheckHandlerThread.start();
            isRunning = true;
            Log.i(TAG, "Started health monitor");
        } else {
            EmbraceLogger.logError("Failed starting HealthMonitor already running");
        }
    }

    public synchronized void stop() {
        if (isRunning) {
            try {
                // quit() stops the thread's looper, which ends the repeating checks. join(0) then
                // waits with no time limit for the thread to finish. If interrupted, the interrupt
                // flag is restored and the monitor is still marked as stopped.
                healthCheckHandlerThread.quit();
                healthCheckHandlerThread.join(0);
            } catch (InterruptedException e) {
                EmbraceLogger.logError("Failed stopping HealthMonitor", e);
                Thread.currentThread().interrupt();
            }
            isRunning = false;
            Log.i(TAG, "Stopped health monitor");
        } else {
            EmbraceLogger.logError("Failed stopping HealthMonitor, it isn't running");
        }
    }

    public List<AnrInterval> getAnrIntervalsBetween(long startTime, long endTime) {
        // Hands FilterableUtils.filter a copy of the recorded intervals together with the range.
        return (List<AnrInterval>) FilterableUtils.filter(
            healthCheckHandlerThread.getAnrIntervals(),
            startTime,
            endTime
        );
    }

    public List<AnrInterval> getAnrIntervalsForSession(Session session) {
        // The range runs from the session's start time to its last-known time, in milliseconds.
        return getAnrIntervalsBetween(
                session.getStartTime().getTime(),
                session.getLastKnownTime()
        );
    }

    public synchronized void clearAnrIntervals() {
        healthCheckHandlerThread.clearAnrIntervals();
    }

}
