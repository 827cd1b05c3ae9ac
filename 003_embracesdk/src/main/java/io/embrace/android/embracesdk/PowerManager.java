package io.embrace.android.embracesdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for recording the state of the battery (level and charge status).
 *
 */
class PowerManager {
    private static final String BATTERY_LEVEL_KEY = "bt";
    private static final String BATTERY_CHARGING_KEY = "bc";
    private static final Integer BATTERY_MEASUREMENT_INTERVAL_IN_SECONDS = 60;
    private static final long SHUTDOWN_TIMEOUT_MS = 2000L;
    /**
     * 600 readings at one per 60 seconds cover 36,000 seconds.
     */
    private static final int BATTERY_MEASUREMENTS_LOG_MAX = 600; //10 hours
    private List<IInterval> chargingIntervals;
    private FixedSizeDeque<SystemEvent> batteryMeasurements;
    private List<IInterval> powerSaveModeIntervals;
    private boolean isBatteryCharging;
    private boolean isInPowerSaveMode;
    private IntervalMeasurement currentChargingInterval;
    private IntervalMeasurement currentPowerSaveModeInterval;
    /**
     * True once onSdkStatusChanged(false) disabled the SDK. It starts as false, since the
     * constructor already registers the receiver and starts sampling.
     */
    private boolean isSdkDisabled;

    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private BatteryBroadcastReceiver batteryBroadcastReceiver;
    private PowerSaverBroadcastReceiver powerSaverBroadcastReceiver;
    private Future batteryInfoFuture;
    /**
     * Only InterruptedException is caught. It is logged and the interrupt flag is restored. Any
     * other exception escaping run stops all later runs of the fixed-rate schedule.
     */
    private Runnable batteryInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                recordBatteryLevel();
            } catch (InterruptedException exception) {
                EmbraceLogger.logError("Error while adding battery measurement", exception);
                Thread.currentThread().interrupt();
            }
        }
    };

    /**
     * Must stay below the static constants. BATTERY_MEASUREMENT_INTERVAL_IN_SECONDS is a boxed
     * Integer, not a compile-time constant, so if this line ran first the constructor would unbox
     * null when scheduling.
     */
    private static final PowerManager manager = new PowerManager();

    /**
     * @return PowerManager instance
     */
    static PowerManager getManager() {
        return manager;
    }

    /**
     * Registers the battery broadcast receiver and creates the lists and queue used to
     * store battery measurements.
     */
    private PowerManager() {
        // Written on the executor thread and read by session threads.
        chargingIntervals = new CopyOnWriteArrayList<>();
        batteryMeasurements = new FixedSizeDeque<>(BATTERY_MEASUREMENTS_LOG_MAX);
        powerSaveModeIntervals = new ArrayList<>();

        // ACTION_BATTERY_CHANGED is sticky, so registering returns the current battery intent
        // immediately. That intent seeds the charging flag and opens an interval if the battery is
        // already charging.
        updateBatteryChargingStatus(registerBatteryBroadcastReceiver());
        startObservingBatteryLevel();
    }

    private void startObservingBatteryLevel() {
        // The first reading is taken at once, then one every 60 seconds.
        batteryInfoFuture = executorService.scheduleAtFixedRate(batteryInfoRunnable, 0,
            BATTERY_MEASUREMENT_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Returns whether the SDK should be recording intervals of power saver mode.
     *
     * @return Always false
     */
    boolean shouldRecordPowerSaveModeIntervals() {
        return false;
    }

    /**
     * isPowerSaveMode needs API 21, Lollipop.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean getIsInPowerSaveMode() {
        android.os.PowerManager powerManager = (android.os.PowerManager) Embrace.getContext().getSystemService(Context.POWER_SERVICE);
        return powerManager.isPowerSaveMode();
    }

    private Intent registerBatteryBroadcastReceiver() {
        batteryBroadcastReceiver = new BatteryBroadcastReceiver();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        return Embrace.getContext().registerReceiver(batteryBroadcastReceiver, ifilter);
    }

    private Intent registerPowerSaveModeBroadcastReceiver() {
        powerSaverBroadcastReceiver = new PowerSaverBroadcastReceiver();
        IntentFilter ifilter = new IntentFilter(android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        return Embrace.getContext().registerReceiver(powerSaverBroadcastReceiver, ifilter);
    }

    private void unregisterBroadcastReceiver() {
        // The null check and reset make repeated calls skip unregisterReceiver, which throws
        // IllegalArgumentException for a receiver that is not registered.
        if (batteryBroadcastReceiver != null) {
            Embrace.getContext().unregisterReceiver(batteryBroadcastReceiver);
            batteryBroadcastReceiver = null;
        }
    }

    private void updateBatteryChargingStatus(Intent batteryIntent) {
        // A missing status reads as -1 and counts as not charging. A full battery counts as
        // charging.
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        isBatteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        if (isBatteryCharging) {
            addChargingInterval();
        }
    }

    private void addChargingInterval() {
        // The new interval stays open until a stop-charging change ends it.
        IntervalMeasurement chargingInterval = new IntervalMeasurement();
        chargingIntervals.add(chargingInterval);
        currentChargingInterval = chargingInterval;
    }

    /**
     * Retrieves the current battery level.
     *
     * @return The current battery level
     */
    float getBatteryLevel() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the sticky battery intent without registering anything.
        Intent batteryStatus = Embrace.getContext().registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // For example, level 45 on scale 100 gives 0.45. If both extras are missing, -1 / -1 gives
        // 1.0.
        return (float) level / scale;
    }

    /**
     * Returns a list Intervals for which the phone was charging between two timestamps.
     *
     * @param startTime Beginning of the time interval represented as UNIX timestamp
     * @param endTime End of time interval represented as UNIX timestamp
     * @return A list of {@link IntervalMeasurement} instances that occurred during the period
     */
    List<IntervalMeasurement> getChargingIntervalsBetween(long startTime, long endTime) {
        return (List<IntervalMeasurement>) FilterableUtils.filter(chargingIntervals, startTime, endTime);
    }

    /**
     * Retrieves a list of charging intervals occurring during a given {@link Session}.
     *
     * @param session A {@link Session} for which the charging intervals should be returned
     * @return The list of charging intervals
     */
    List<IntervalMeasurement> getChargingIntervalsDuringSession(Session session) {
        return getChargingIntervalsBetween(session.getStartTime().getTime(), session.getLastKnownTime());
    }

    /**
     * Returns a list of battery measurements obtained between start and end time.
     *
     * @param startTime Beginning of the time interval represented as UNIX timestamp
     * @param endTime End of time interval represented as UNIX timestamp
     * @return A list of {@link SystemEvent} instances that occurred during the period
     */
    private List<SystemEvent> getBatteryMeasurementsBetween(long startTime, long endTime) {
        // Filters a copy of the deque rather than the live one that the sampling task appends to.
        return (List<SystemEvent>) TimestampUtils.getWithinInterval(new ArrayList<>(batteryMeasurements), startTime, endTime);
    }

    /**
     * Retrieves a list of battery measurements logged during a given {@link Session}.
     *
     * @param session The {@link Session} for which battery measurements should be returned
     * @return The list of battery measurements
     */
    List<SystemEvent> getBatteryMeasurementsDuringSession(Session session) {
        return getBatteryMeasurementsBetween(session.getStartTime().getTime(), session.getLastKnownTime());
    }

    /**
     * Retrieves a list Intervals for which theSDK was collecting intervals of the device being in power saver mode.
     *
     * @param startTime Beginning of the time interval represented as UNIX timestamp
     * @param endTime End of time interval represented as UNIX timestamp
     * @return A list of {@link IntervalMeasurement} instances that occurred during the period
     */
    List<IntervalMeasurement> getPowerSaveModeIntervalsBetween(long startTime, long endTime) {
        return (List<IntervalMeasurement>) FilterableUtils.filter(powerSaveModeIntervals, startTime, endTime);
    }

    /**
     * Retrieves a list of power save mode intervals occurring during a given {@link Session}.
     *
     * @param session A {@link Session} for which the power save mode intervals should be returned
     * @return The list of power save mode intervals
     */
    List<IntervalMeasurement> getPowerSaveModeIntervalsDuringSession(Session session) {
        return getPowerSaveModeIntervalsBetween(session.getStartTime().getTime(), session.getLastKnownTime());
    }

    /**
     * Records the current battery level.
     *
     * @throws InterruptedException If a failure occurs in recording the battery level
     */
    private synchronized void recordBatteryLevel() throws InterruptedException {
        SystemEvent batteryLog = new SystemEvent(getBatteryLevel());
        batteryMeasurements.forcePutLast(batteryLog);
    }

    private boolean isBatteryCharging(int batteryStatus) {
        return batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
            batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Compares the new status with the stored flag. Only a flip between charging and not charging
     * is reported.
     */
    private BatteryChargingStatusUpdate didBatteryChargingStatusChange(int batteryStatus) {
        if (isBatteryCharging(batteryStatus)) {
            return !isBatteryCharging ? BatteryChargingStatusUpdate.BATTERY_STARTED_CHARGING : BatteryChargingStatusUpdate.NO_CHANGE;
        }
        return isBatteryCharging ? BatteryChargingStatusUpdate.BATTERY_STOPPED_CHARGING : BatteryChargingStatusUpdate.NO_CHANGE;
    }

    private PowerSaveModeUpdate didPowerModeStatusChange(boolean newIsInPowerSaveMode) {
        if (isInPowerSaveMode && !newIsInPowerSaveMode) {
            return PowerSaveModeUpdate.POWER_SAVE_MODE_DISABLED;
        } else if (!isInPowerSaveMode && newIsInPowerSaveMode) {
            return PowerSaveModeUpdate.POWER_SAVE_MODE_ENABLED;
        }

        return PowerSaveModeUpdate.NO_CHANGE;
    }

    /**
     * Runs on the executor thread. The stored flag is updated after the switch so the comparison
     * sees the previous state.
     */
    private void onBatteryStateChanged(int batteryStatus) {
        switch (didBatteryChargingStatusChange(batteryStatus)) {
            case BATTERY_STARTED_CHARGING:
                IntervalMeasurement chargingInterval = new IntervalMeasurement();
                chargingIntervals.add(chargingInterval);
                currentChargingInterval = chargingInterval;
                break;
            case BATTERY_STOPPED_CHARGING:
                // A stop with no open interval only updates the flag.
                if (currentChargingInterval != null) {
                    currentChargingInterval.endInterval();
                    currentChargingInterval = null;
                    EmbraceLogger.logDebug("Ending previous charging interval");
                }
                break;
            default:
        }
        isBatteryCharging = isBatteryCharging(batteryStatus);
    }

    void handleBatteryStateChange(final Intent batteryStatus) {
        // Work is handed to the single executor thread, so the flags and interval lists change on
        // one thread. Once the executor is shut down, changes are dropped.
        if (!executorService.isShutdown()) {
            executorService.schedule(new Runnable() {
                @Override
                public void run() {
                    onBatteryStateChanged(batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
                }
            }, 0, TimeUnit.SECONDS);
        }
    }

    private void onPowerSaveModeChanged(boolean powerSaveModeStatus) {
        switch (didPowerModeStatusChange(powerSaveModeStatus)) {
            case POWER_SAVE_MODE_ENABLED:
                IntervalMeasurement powerSaveModeInterval = new IntervalMeasurement();
                powerSaveModeIntervals.add(powerSaveModeInterval);
                currentPowerSaveModeInterval = powerSaveModeInterval;
                break;
            case POWER_SAVE_MODE_DISABLED:
                if (currentPowerSaveModeInterval != null) {
                    currentPowerSaveModeInterval.endInterval();
                    currentPowerSaveModeInterval = null;
                    EmbraceLogger.logDebug("Ending previous power save mode interval");
                }
                break;
            default:
        }
        // Stored after the switch so the next comparison uses this value.
        isInPowerSaveMode = powerSaveModeStatus;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    void handlePowerSaveStateChange() {
        if (!executorService.isShutdown()) {
            executorService.schedule(new Runnable() {
                @Override
                public void run() {
                    // The mode is read when the task runs on the executor thread, not when the
                    // broadcast arrived.
                    onPowerSaveModeChanged(getIsInPowerSaveMode());
                }
            }, 0, TimeUnit.SECONDS);
        }
    }

    /**
     * Compares with the state left by the previous call. True while disabled gives SDK_ENABLED,
     * and false while enabled gives SDK_DISABLED.
     */
    private SdkStatusUpdate didSdkStatusChanged(boolean sdkStatus) {
        if (isSdkDisabled != sdkStatus) {
            return SdkStatusUpdate.NO_CHANGE;
        } else if (sdkStatus && isSdkDisabled) {
            return SdkStatusUpdate.SDK_ENABLED;
        }

        return SdkStatusUpdate.SDK_DISABLED;
    }

    void onSdkStatusChanged(boolean sdkStatus) {
        switch (didSdkStatusChanged(sdkStatus)) {
            case SDK_DISABLED:
                // Stop collecting battery samples
                batteryInfoFuture.cancel(true);
                // Waits up to 2 seconds for a running task, then forces shutdown. Data is cleared
                // only after this.
                executorService.shutdown();
                try {
                    if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        EmbraceLogger.logWarning("Executor service was not safely terminated.");
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException exception) {
                    EmbraceLogger.logWarning("Error while shutting down executor", exception);
                    executorService.shutdownNow();
                    // Restores the interrupt flag after falling back to shutdownNow.
                    Thread.currentThread().interrupt();
                }
                batteryMeasurements.clear();
                chargingIntervals.clear();
                powerSaveModeIntervals.clear();
                unregisterBroadcastReceiver();
                break;
            case SDK_ENABLED:
                // Start collecting battery samples
                if (executorService.isShutdown()) {
                    // A shut-down executor rejects new tasks, so re-enabling needs a fresh one.
                    executorService = Executors.newSingleThreadScheduledExecutor();
                }
                // Re-registering returns the sticky battery intent and reseeds the charging state.
                updateBatteryChargingStatus(registerBatteryBroadcastReceiver());
                startObservingBatteryLevel();
                break;
            default:
                break;
        }
        isSdkDisabled = !sdkStatus;
    }

    private enum BatteryChargingStatusUpdate {
        NO_CHANGE, BATTERY_STARTED_CHARGING, BATTERY_STOPPED_CHARGING
    }

    private enum PowerSaveModeUpdate {
        NO_CHANGE, POWER_SAVE_MODE_ENABLED, POWER_SAVE_MODE_DISABLED
    }

    private enum SdkStatusUpdate {
        NO_CHANGE, SDK_ENABLED, SDK_DISABLED
    }


    JSONObject toJson() {
        JSONObject payload = new JSONObject();
        try {
            // JSONObject.put rejects NaN and infinite numbers, such as a positive level with a
            // scale of 0. The resulting JSONException makes this method return null.
            payload.put(BATTERY_LEVEL_KEY, getBatteryLevel());
            payload.put(BATTERY_CHARGING_KEY, isBatteryCharging);
        } catch (JSONException e) {
            EmbraceLogger.logError("error creating battery event object", e);
            payload = null;
        }
        return payload;
    }
}
