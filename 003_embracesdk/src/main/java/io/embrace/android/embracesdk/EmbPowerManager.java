/*
 * Samples the battery charge level once a minute and tracks charging intervals from battery
 * broadcasts, so session code can pull the readings and intervals for a time range. One shared
 * instance is built eagerly. Its constructor registers the battery receiver, seeds the charging
 * state from the current battery intent and starts sampling. Broadcast updates are handed to the
 * same single-thread executor, so charging bookkeeping and sampling run one at a time. Disabling
 * the SDK cancels sampling, stops the executor and clears stored data. Re-enabling builds a new
 * executor and restarts sampling.
 */
package io.embrace.android.embracesdk;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EmbPowerManager {
    /**
     * Measurement buffer capacity: 600 readings, about ten hours at one reading per minute.
     */
    private static final int BATTERY_MEASUREMENTS_LOG_MAX = 600;
    private static final Integer EmbBatteryMeasurementIntervalInSeconds = 60;

    private static final String EmbBatteryLevelKey = "bt";
    private static final String EmbBatteryChargingKey = "bc";

    private static final long SHUTDOWN_TIMEOUT_MS = 2000L;
    /**
     * One thread keeps level sampling and charging-state updates in order. It is replaced with a
     * new executor when the SDK is re-enabled after a shutdown, because a shut-down executor
     * cannot be restarted.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    private List<EmbFilterable> chargingIntervals;
    private EmbFixedSizeDeque<EmbSystemEvent> batteryMeasurements;

    /**
     * Last known charging state. Each new broadcast status is compared with it to find
     * transitions, and toJson reports it.
     */
    private boolean isBatteryCharging;
    private boolean isSdkDisabled;
    /**
     * Interval opened when charging starts; null while not charging or once it has been ended.
     */
    private EmbInterval currentChargingInterval;

    private EmbBatteryBroadcastReceiver batteryBroadcastReceiver = new EmbBatteryBroadcastReceiver();

    private Future batteryInfoFuture;
    private Runnable batteryInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // recordBatteryLevel declares a checked exception, so it is caught inside the task. An
            // exception escaping a fixed-rate task would cancel all of its later runs.
            try {
                recordBatteryLevel();
            } catch (InterruptedException exception) {
                EmbLogger.logError("Error while adding battery measurement", exception);
            }
        }
    };

    /**
     * Eager static creation runs the constructor on first use of the class, so
     * Embrace.getContext() must already return a context by then.
     */
    private static final EmbPowerManager manager = new EmbPowerManager();

    static EmbPowerManager getManager() {
        return manager;
    }

    private EmbPowerManager() {
        // Written on the executor thread and read by callers on other threads.
        chargingIntervals = new CopyOnWriteArrayList<>();
        batteryMeasurements = new EmbFixedSizeDeque<>(BATTERY_MEASUREMENTS_LOG_MAX);

        // Registering for ACTION_BATTERY_CHANGED returns the current sticky battery intent. Its
        // status seeds the charging state before any broadcast arrives.
        Intent batteryStatus = registerBroadcastReceiver();
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        isBatteryCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ||
                (status == BatteryManager.BATTERY_STATUS_FULL);

        // If the device is already charging at startup, an interval is opened now so the first
        // not-charging update can end it.
        if (isBatteryCharging) {
            EmbInterval chargingInterval = new EmbInterval();
            chargingIntervals.add(chargingInterval);
            currentChargingInterval = chargingInterval;
        }

        // Initial delay 0 takes the first reading at once, then one every 60 seconds.
        startObservingBatteryLevel();
    }

    private void startObservingBatteryLevel() {
        batteryInfoFuture = executorService.scheduleAtFixedRate(
                batteryInfoRunnable,
                0,
                EmbBatteryMeasurementIntervalInSeconds,
                TimeUnit.SECONDS);
    }

    private Intent registerBroadcastReceiver() {
        batteryBroadcastReceiver = new EmbBatteryBroadcastReceiver();

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        return Embrace.getContext().registerReceiver(batteryBroadcastReceiver, ifilter);
    }

    /**
     * Registering a null receiver reads the sticky battery intent without subscribing. The level
     * is the fraction level/scale; for example, level 45 with scale 100 gives 0.45.
     */
    float getBatteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = Embrace.getContext().registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        return level / (float) scale;
    }

    List<EmbInterval> getChargingIntervalsBetween(long startTime, long endTime) {
        return (List<EmbInterval>) FilterableUtils.filter(chargingIntervals, startTime, endTime);
    }

    /**
     * A session with no end time yet passes 0 as the end bound.
     */
    List<EmbInterval> getChargingIntervalsDuringSession(EmbSession session) {
        return getChargingIntervalsBetween(session.getStartTime().getTime(),
                session.getEndTime() != null ? session.getEndTime().getTime() : 0);
    }

    private List<EmbSystemEvent> getBatteryMeasurementsBetween(long startTime, long endTime) {
        // The deque is copied into a new list before filtering, so the filter works on a snapshot
        // and not on the buffer the executor keeps appending to.
        return (List<EmbSystemEvent>) TimestampUtils.getWithinInterval(new ArrayList<>(batteryMeasurements), startTime, endTime);
    }

    List<EmbSystemEvent> getBatteryMeasurementsDuringSession(EmbSession session) {
        return getBatteryMeasurementsBetween(session.getStartTime().getTime(),
                session.getEndTime() != null ? session.getEndTime().getTime() : 0);
    }

    /**
     * Runs on the executor thread. It locks the manager, the same lock handleBatteryStateChange
     * takes.
     */
    private synchronized void recordBatteryLevel() throws InterruptedException {
        EmbSystemEvent batteryLog = new EmbSystemEvent(Float.valueOf(getBatteryLevel()));
        batteryMeasurements.forcePutLast(batteryLog);
    }

    private boolean isBatteryCharging(int batteryStatus) {
        return (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) ||
                (batteryStatus == BatteryManager.BATTERY_STATUS_FULL);
    }

    private enum SdkStatusUpdate {
        NO_CHANGE,
        SDK_ENABLED,
        SDK_DISABLED
    }

    private enum BatteryChargingStatusUpdate {
        NO_CHANGE,
        BATTERY_STARTED_CHARGING,
        BATTERY_STOPPED_CHARGING
    }

    /**
     * Compares the new status with the stored flag. For example, stored false with status CHARGING
     * gives BATTERY_STARTED_CHARGING, stored true with status FULL gives NO_CHANGE, and stored
     * true with DISCHARGING gives BATTERY_STOPPED_CHARGING.
     */
    private BatteryChargingStatusUpdate didBatteryChargingStatusChange(int batteryStatus) {
        if (isBatteryCharging(batteryStatus)) {
            if (!isBatteryCharging) {
                return BatteryChargingStatusUpdate.BATTERY_STARTED_CHARGING;
            }
        } else {
            if (isBatteryCharging) {
                return BatteryChargingStatusUpdate.BATTERY_STOPPED_CHARGING;
            }
        }

        return BatteryChargingStatusUpdate.NO_CHANGE;
    }

    /**
     * Runs on the executor thread, scheduled by handleBatteryStateChange.
     */
    private void onBatteryStateChanged(int batteryStatus) {
        switch (didBatteryChargingStatusChange(batteryStatus)) {
            case BATTERY_STARTED_CHARGING:
                EmbInterval chargingInterval = new EmbInterval();
                chargingIntervals.add(chargingInterval);
                currentChargingInterval = chargingInterval;
                break;
            case BATTERY_STOPPED_CHARGING:
                // The null check skips ending when no interval is open.
                if (currentChargingInterval != null) {
                    currentChargingInterval.endInterval();
                    currentChargingInterval = null;
                    EmbLogger.logDebug("Ending previous charging interval");
                }
                break;
            default:
                break;
        }

        // The flag is updated only after the switch, so the transition check above compares
        // against the previous state.
        isBatteryCharging = isBatteryCharging(batteryStatus);
    }

    synchronized void handleBatteryStateChange(final Intent batteryStatus) {
        // After a disable the executor is shut down and a new schedule call would be rejected.
        // Broadcasts arriving then are dropped, and the charging flag keeps its last value.
        if (!executorService.isShutdown()) {
            executorService.schedule(new Runnable() {
                @Override
                public void run() {
                    // A missing status extra reads as -1, which counts as not charging.
                    onBatteryStateChanged(batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
                }
            }, 0, TimeUnit.SECONDS);
        }
    }

    /**
     * Worked cases: disabled false with true gives NO_CHANGE; disabled false with false gives
     * SDK_DISABLED; disabled true with true gives SDK_ENABLED; disabled true with false gives
     * NO_CHANGE.
     */
    private SdkStatusUpdate didSdkStatusChanged(boolean sdkStatus) {
        // The constructor already started sampling, so the SDK starts out enabled.
        if (isSdkDisabled != sdkStatus) {
            return SdkStatusUpdate.NO_CHANGE;
        } else if (sdkStatus && isSdkDisabled) {
            return SdkStatusUpdate.SDK_ENABLED;
        } else {
            return SdkStatusUpdate.SDK_DISABLED;
        }
    }

    void onSdkStatusChanged(boolean sdkStatus) {
        switch (didSdkStatusChanged(sdkStatus)) {
            case SDK_DISABLED:
                // cancel(true) interrupts a reading that is in progress. shutdown then refuses any
                // new tasks, including queued broadcast updates.
                batteryInfoFuture.cancel(true);
                executorService.shutdown();
                try {
                    // Waits up to two seconds for running tasks, then forces the executor down if
                    // they have not finished.
                    if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        EmbLogger.logWarning("Executor service was not safely terminated.");
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    EmbLogger.logWarning("Error while shutting down executor", e);
                    executorService.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                // Stored readings and intervals are cleared only after the executor has stopped or
                // been forced down.
                batteryMeasurements.clear();
                chargingIntervals.clear();
                break;
            case SDK_ENABLED:
                // A new executor is needed only if a disable shut the old one down.
                if (executorService.isShutdown()) {
                    executorService = Executors.newSingleThreadScheduledExecutor();
                }
                startObservingBatteryLevel();
                break;
            default:
                break;
        }

        // Stored inverted, since true enables the SDK; the next call compares against it.
        isSdkDisabled = !sdkStatus;
    }

    /**
     * Reads a fresh battery level instead of the last stored sample. On a JSONException it returns
     * null, so callers must handle null.
     */
    JSONObject toJson() {
        JSONObject payload = new JSONObject();

        try {
            payload.put(EmbBatteryLevelKey, getBatteryLevel());
            payload.put(EmbBatteryChargingKey, isBatteryCharging);
        } catch (JSONException e) {
            EmbLogger.logError("error creating battery event object", e);
            payload = null;
        }

        return payload;
    }
}
