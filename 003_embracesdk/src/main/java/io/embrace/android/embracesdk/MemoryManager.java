package io.embrace.android.embracesdk;

import android.app.ActivityManager;
import android.content.Context;

import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Manages the collection of memory data and creating {@link MemorySample} objects.
 *
 */
class MemoryManager {
    /**
     * How long disabling waits for the sampler thread to finish before falling back to
     * shutdownNow.
     */
    private static final long SHUTDOWN_TIMEOUT_MS = 2000L;
    /**
     * Equals 1024 * 1024. Integer division truncates, so 52,428,800 bytes gives 50, and 53,000,000
     * bytes also gives 50.
     */
    private static final int BYTES_IN_MB = 1048576;
    /**
     * At one sample every 2 seconds, 600 samples span 20 minutes.
     */
    private static final int MEMORY_LOG_MAX = 600;
    private enum Status {
        NO_CHANGE,
        MEMORY_MANAGER_ENABLED,
        MEMORY_MANAGER_DISABLED,
    }
    private static final MemoryManager manager = new MemoryManager();

    /**
     * Gets the singleton MemoryManager instance.
     *
     * @return The MemoryManager instance
     */
    static MemoryManager getManager() {
        return manager;
    }

    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
    private Future memoryInfoFuture;

    /**
     * Only InterruptedException is caught. It is logged and the interrupt flag is restored so the
     * executor thread still sees it. Any other exception escaping run stops all later runs of the
     * fixed-rate schedule.
     */
    private Runnable memoryInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                recordSample();
            } catch (InterruptedException exception) {
                EmbraceLogger.logError("Error while adding memory sample", exception);
                Thread.currentThread().interrupt();
            }
        }
    };
    private final FixedSizeDeque<ITimestamp> samples;
    private final List<ITimestamp> memoryWarnings;
    /**
     * True while sampling is enabled. It is compared against the requested state to detect a
     * transition.
     */
    private boolean status = false;

    private MemoryManager() {
        samples = new FixedSizeDeque<>(MEMORY_LOG_MAX);
        memoryWarnings = new ArrayList<>();
    }

    private void startObservingMemoryInfo() {
        // The first sample is taken immediately, then one every 2 seconds on the executor thread.
        memoryInfoFuture = executorService.scheduleAtFixedRate(memoryInfoRunnable, 0, EmbracePrivateConstants.MEMORY_PROFILING_SAMPLE_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Retrieves the list of samples of memory state occurring between two timestamps.
     *
     * @param startTime The beginning of time interval represented as UNIX timestamp
     * @param endTime The end of time interval represented as UNIX timestamp
     * @return A list of memory samples
     */
    List<MemorySample> getMemorySamplesWithinInterval(long startTime, long endTime) {
        // Filters a copy of the deque, not the deque that the sampling thread keeps appending to.
        return (List<MemorySample>) TimestampUtils.getWithinInterval(new ArrayList<>(samples), startTime, endTime);
    }

    /**
     * Retrieves a list of memory samples collected during the given {@link Session}.
     *
     * @param session The {@link Session} for which memory info should be returned
     * @return A list of memory samples
     */
    List<MemorySample> getMemorySamplesDuringSession(Session session) {
        // A session without an end time passes 0 as the end of the interval.
        return getMemorySamplesWithinInterval(session.getStartTime().getTime(),
                session.getEndTime() != null ? session.getEndTime().getTime() : 0);
    }

    /**
     * Retrieves a list of memory warning events that occured with the given time interval.
     *
     * @param startTime The beginning of the time interval as timestamp in milliseconds
     * @param endTime The end of the time interval as timestamp in milliseconds
     * @return A list of memory warning events
     */
    List<SystemEvent> getMemoryWarningsWithinInterval(long startTime, long endTime) {
        return (List<SystemEvent>) TimestampUtils.getWithinInterval(memoryWarnings, startTime, endTime);
    }

    /**
     * Retrieves a list of memory warning events that occured during a given {@link Session}.
     *
     * @param session The {@link Session} for which memory warnings should be returned.
     * @return A list of {@link SystemEvent} instances containing the memory warnings
     * that occured during the session.
     */
    List<SystemEvent> getMemoryWarningsDuringSession(Session session) {
        return getMemoryWarningsWithinInterval(session.getStartTime().getTime(),
                session.getEndTime() != null ? session.getEndTime().getTime() : 0);
    }

    private void recordSample() throws InterruptedException {
        // Both values are stored in whole megabytes.
        samples.forcePutLast(new MemorySample(getAppHeapMemoryUsed() / BYTES_IN_MB, getSystemMemoryAvailable() / BYTES_IN_MB));
    }

    private long getAppHeapMemoryUsed() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the heap currently reserved minus its free part. For example, 64 MB total
        // and 14 MB free gives 50 MB.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    private long getSystemMemoryAvailable() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) Embrace.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        // This is the memory available to the whole system, not just to this app.
        return memoryInfo.availMem;
    }

    /**
     * Handle a memory warning from the system.
     */
    void handleMemoryWarning() {
        // Warnings accumulate without a cap until disabling clears them.
        SystemEvent event = new SystemEvent();
        memoryWarnings.add(event);
    }

    /**
     * Maps the stored and requested flags to a transition. Equal flags give NO_CHANGE.
     */
    private Status didManagerStatusChanged(boolean newStatus) {
        if (status == newStatus) {
            return Status.NO_CHANGE;
        }
        
        if (!newStatus && status) {
            return Status.MEMORY_MANAGER_DISABLED;
        } 
        
        return Status.MEMORY_MANAGER_ENABLED;
    }

    /**
     * Enabling twice or disabling twice does nothing, because the stored status is updated only
     * after the switch has run.
     */
    void onManagerStatusChanged(boolean newStatus) {
        switch (didManagerStatusChanged(newStatus)) {
            case MEMORY_MANAGER_DISABLED:
                // Stop collecting memory samples
                memoryInfoFuture.cancel(true);

                // The sampler is stopped before samples and warnings are cleared. Shutdown waits
                // up to 2 seconds, then is forced.
                executorService.shutdown();
                try {
                    if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        EmbraceLogger.logWarning("Executor service was not safely terminated.");
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException exception) {
                    EmbraceLogger.logWarning("Error while shutting down executor", exception);
                    executorService.shutdownNow();
                    // Restores the interrupt flag for the caller after the forced shutdown.
                    Thread.currentThread().interrupt();
                }

                samples.clear();
                memoryWarnings.clear();
                break;
        
            case MEMORY_MANAGER_ENABLED:
                // Start collecting memory samples
                if (executorService.isShutdown()) {
                    // A shut-down executor rejects new tasks, so enabling after a disable needs a
                    // fresh one.
                    executorService = Executors.newSingleThreadScheduledExecutor();
                }
                startObservingMemoryInfo();
                break;

            default:
                break;
        }

        status = newStatus;
    }
}
