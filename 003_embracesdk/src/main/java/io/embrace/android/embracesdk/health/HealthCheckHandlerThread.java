/*
 * Detects stalls of a monitored Looper by timing heartbeats from a background HandlerThread. Once
 * started, the thread's HealthCheckHandler runs a check every
 * EMBRACE_ANR_CHECK_INTERVAL_IN_MILLISECONDS. Each check records an interval when the outstanding
 * heartbeat is late, and sends a new heartbeat once the last one was answered. A heartbeat goes to
 * a LooperHealthHandler on the monitored looper, which posts RESPOND_HEARTBEAT back, so anything
 * blocking that looper delays the reply. Recorded intervals stay in the handler's list and are
 * read or cleared through the thread's synchronized methods.
 */
package io.embrace.android.embracesdk.health;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import io.embrace.android.embracesdk.AnrInterval;
import io.embrace.android.embracesdk.EmbraceLogger;

import java.util.ArrayList;
import java.util.List;

class HealthCheckHandlerThread extends HandlerThread {

    public static final String NAME = HealthCheckHandlerThread.class.getSimpleName();

    private final Looper monitoredLooper;
    /**
     * Null until start(), because the handler's constructor needs this thread's looper; callers
     * treat null as having no intervals.
     */
    private volatile HealthCheckHandler healthCheckHandler;

    public HealthCheckHandlerThread(String name, Looper monitoredLooper) {
        super(name);
        this.monitoredLooper = monitoredLooper;
    }

    class HealthCheckHandler extends Handler {

        /**
         * Guarded by the handler's monitor: written from runHealthCheck on the health thread, and
         * read or cleared from other threads.
         */
        private final List<AnrInterval> anrIntervals = new ArrayList<>();
        private final LooperHealthHandler monitoredLooperHeartbeatHandler;
        /**
         * Written only on the health thread. A null sent time means no heartbeat has gone out yet;
         * a set sent time with a null received time means the heartbeat is still outstanding.
         */
        private volatile Long heartbeatSentTimestamp = null;
        private volatile Long heartbeatReceivedTimestamp = null;

        class LooperHealthHandler extends Handler {

            final HealthCheckHandler healthCheckHandler;

            LooperHealthHandler(Looper looper, HealthCheckHandler healthCheckHandler) {
                super(looper);
                if (healthCheckHandler == null) {
                    EmbraceLogger.logError("Health check handler is null.");
                }
                this.healthCheckHandler = healthCheckHandler;
            }

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HealthMonitor.SEND_HEARTBEAT: {
                        // Runs on the monitored looper, so the reply is posted only after that
                        // looper has worked through the messages queued ahead of the heartbeat.
                        healthCheckHandler.sendMessage(this.obtainMessage(HealthMonitor.RESPOND_HEARTBEAT));
                        break;
                    }
                }
            }
        }

        HealthCheckHandler(Looper monitoredLooper) {
            super(HealthCheckHandlerThread.this.getLooper());
            monitoredLooperHeartbeatHandler = new LooperHealthHandler(monitoredLooper, this);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HealthMonitor.RUN_HEALTH_CHECK:
                    runHealthCheck();
                    break;
                case HealthMonitor.SEND_HEARTBEAT: {
                    // Clearing the received time marks the new heartbeat as outstanding, which
                    // holds back further heartbeats and makes isAnr measure against the current
                    // time.
                    heartbeatSentTimestamp = System.currentTimeMillis();
                    heartbeatReceivedTimestamp = null;

                    // Send a message to monitored looper to track response time.
                    monitoredLooperHeartbeatHandler.sendMessage(this.obtainMessage(HealthMonitor.SEND_HEARTBEAT));
                    break;
                }
                case HealthMonitor.RESPOND_HEARTBEAT: {
                    heartbeatReceivedTimestamp = System.currentTimeMillis();
                    break;
                }
            }
        }

        /**
         * Each check during one stall passes the same heartbeat sent time, so a matching start
         * time replaces the last interval instead of adding one. Example: checks at 2200 and 2400
         * for a heartbeat sent at 1000 leave one interval that starts at 1000, holding the second
         * call's values.
         */
        synchronized void upsertAnr(
                AnrInterval.Type type,
                Long startTimeInMillis,
                Long lastKnownTimeInMillis,
                Long endTimeInMillis
        ) {
            if (this.anrIntervals.isEmpty()) {
                anrIntervals.add(new AnrInterval(type,
                        startTimeInMillis,
                        lastKnownTimeInMillis,
                        endTimeInMillis));
            } else {
                int lastIndex = this.anrIntervals.size() - 1;
                AnrInterval lastInterval = this.anrIntervals.get(lastIndex);
                if (lastInterval != null && lastInterval.getStartTime() == startTimeInMillis) {
                    anrIntervals.set(
                            lastIndex,
                            new AnrInterval(
                                    type,
                                    lastInterval.getStartTime(),
                                    lastKnownTimeInMillis,
                                    endTimeInMillis)
                    );
                } else {
                    anrIntervals.add(new AnrInterval(type,
                            startTimeInMillis,
                            lastKnownTimeInMillis,
                            endTimeInMillis));
                }
            }
        }

        void runHealthCheck() {
            if (isAnr()) {
                // A received time means the stall is over: the end is that time and the last-known
                // time is 0. Otherwise the stall is ongoing: the end is 0 and the last-known time
                // is now. Example: a heartbeat sent at 1000 with no reply, checked at 2200, waits
                // 1200 > 1000 ms and gives end 0 with last-known 2200.
                long anrEndTime = heartbeatReceivedTimestamp != null ? heartbeatReceivedTimestamp : 0;
                long anrLastKnownTime = anrEndTime == 0 ? System.currentTimeMillis() : 0;
                upsertAnr(
                        AnrInterval.Type.UI,
                        heartbeatSentTimestamp,
                        anrLastKnownTime,
                        anrEndTime
                );
            }
            // A heartbeat goes out only before the first one or after the previous one was
            // answered, so a blocked looper never builds up a queue of heartbeats.
            if (isPendingHeartbeat()) {
                sendMessage(this.obtainMessage(HealthMonitor.SEND_HEARTBEAT));
            }
            // Reschedules itself, so checks keep running until this thread's looper quits.
            sendMessageDelayed(this.obtainMessage(HealthMonitor.RUN_HEALTH_CHECK), HealthMonitor.EMBRACE_ANR_CHECK_INTERVAL_IN_MILLISECONDS);
        }

        boolean isPendingHeartbeat() {
            return heartbeatReceivedTimestamp != null || heartbeatSentTimestamp == null;
        }

        boolean isAnr() {
            if (heartbeatSentTimestamp == null) {
                return false;
            }
            // While the heartbeat is unanswered, the wait so far is measured, so a stall is
            // recorded before it ends.
            long heartbeatReceivedTime = heartbeatReceivedTimestamp != null ? heartbeatReceivedTimestamp : System.currentTimeMillis();
            return heartbeatReceivedTime - heartbeatSentTimestamp > HealthMonitor.EMBRACE_ANR_THRESHOLD_IN_MILLISECONDS;
        }

        synchronized List<AnrInterval> getAnrIntervals() {
            // A copy, since the health thread goes on changing the list while callers read it.
            return new ArrayList<>(this.anrIntervals);
        }

        synchronized void clearAnrIntervals() {
            this.anrIntervals.clear();
        }

    }

    public synchronized List<AnrInterval> getAnrIntervals() {
        return healthCheckHandler != null ? healthCheckHandler.getAnrIntervals() : new ArrayList<>();
    }

    public synchronized void clearAnrIntervals() {
        if (healthCheckHandler != null) {
            healthCheckHandler.clearAnrIntervals();
        }
    }

    @Override
    public synchronized void start() {
        // super.start() must run first: the handler's constructor calls getLooper(), which waits
        // until the new thread's looper is ready. The first RUN_HEALTH_CHECK then starts the
        // repeating check loop.
        super.start();
        healthCheckHandler = new HealthCheckHandler(monitoredLooper);
        healthCheckHandler.sendMessage(healthCheckHandler.obtainMessage(HealthMonitor.RUN_HEALTH_CHECK));
    }
}
