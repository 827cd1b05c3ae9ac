package io.embrace.android.embracesdk;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Memory statistics are collected for the app.  Additionally, the
 * application is monitored for memory warnings, and if found, are recorded.
 */
class EmbMemoryManager {

    /**
     * Sample values are whole megabytes from integer division. For example, 5,500,000 bytes gives
     * 5.
     */
    private static final int BYTES_IN_MB = 1024 * 1024;
    /**
     * With one sample every two seconds, 600 samples span 20 minutes.
     */
    private static final int MEMORY_LOG_MAX = 600;
    private static final long SHUTDOWN_TIMEOUT_MS = 2000;

    private enum EmbMemoryManagerStatus {
        NO_CHANGE, MEMORY_MANAGER_ENABLED, MEMORY_MANAGER_DISABLED
    }

    private static final EmbMemoryManager manager = new EmbMemoryManager();

    private final EmbFixedSizeDeque<Timestamped> samples;

    /**
     * Unlike samples, warnings are not capped and grow until the manager is disabled.
     */
    private final List<Timestamped> memoryWarnings;

    //  Constructors  -----------------------------------------------------------------------------

    private EmbMemoryManager() {
        samples = new EmbFixedSizeDeque<>(MEMORY_LOG_MAX);
        memoryWarnings = new ArrayList<>();
    }

    static EmbMemoryManager getManager() {
        return manager;
    }

    /*
        Enable/disable configuration
    */

    private boolean status = false;

    //  Sample recording & scheduler  -------------------------------------------------------------

    /**
     * Scheduler to run the memory observed task.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);

    private Future memoryInfoFuture;

    /**
     * Only InterruptedException is caught. A RuntimeException escaping run would stop all later
     * runs, because scheduleAtFixedRate suppresses further executions after a failed one.
     */
    private Runnable memoryInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                recordSample();
            } catch (InterruptedException e) {
                EmbLogger.logError("Error while adding memory sample", e);
            }
        }
    };

    /**
     * Starts recording a memory sample every two seconds on the executor service.
     */
    private void startObservingMemoryInfo() {
        // The zero initial delay records the first sample immediately.
        memoryInfoFuture = executorService.scheduleAtFixedRate(memoryInfoRunnable, 0, 2, TimeUnit.SECONDS);
    }

    List<EmbMemorySample> getMemorySamplesWithinInterval(long startTime, long endTime) {

        // copy list to avoid concurrent mod exceptions
        List<Timestamped> list = new ArrayList<>(samples);

        return (List<EmbMemorySample>) TimestampUtils.getWithinInterval(list, startTime, endTime);
    }

    List<EmbMemorySample> getMemorySamplesDuringSession(EmbSession session) {
        long startTime = session.getStartTime().getTime();
        // An open session passes 0 as the end time.
        long endTime = session.getEndTime() != null ? session.getEndTime().getTime() : 0L;
        return getMemorySamplesWithinInterval(startTime, endTime);
    }

    List<EmbSystemEvent> getMemoryWarningsWithinInterval(long startTime, long endTime) {
        return (List<EmbSystemEvent>) TimestampUtils.getWithinInterval(memoryWarnings, startTime, endTime);
    }

    List<EmbSystemEvent> getMemoryWarningsDuringSession(EmbSession session) {
        long startTime = session.getStartTime().getTime();
        long endTime = session.getEndTime() != null ? session.getEndTime().getTime() : 0L;
        return getMemoryWarningsWithinInterval(startTime, endTime);
    }

    /**
     * Stores a new memory sample in the sample log.
     *
     * @throws InterruptedException If interrupted while adding the sample.
     */
    private void recordSample() throws InterruptedException {
        samples.forcePutLast(
                new EmbMemorySample(getAppHeapMemoryUsed() / BYTES_IN_MB,
                        getSystemMemoryAvailable() / BYTES_IN_MB
                )
        );
    }

    /**
     * Get current heap memory usage for the app.
     *
     * @return The heap memory currently in use by the app, in bytes.
     */
    private long getAppHeapMemoryUsed() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * Get current available system memory.
     *
     * @return Available system memory, in bytes.
     */
    private long getSystemMemoryAvailable() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Requires Embrace.getContext() to be available whenever a sample runs.
        ActivityManager activityManager = (ActivityManager) Embrace.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    /**
     * Receives and wraps an app notification of a memory warning.
     */
    void handleMemoryWarning() {
        // Log warnings in the memory manager's array list
        EmbSystemEvent memWarning = new EmbSystemEvent();
        memoryWarnings.add(memWarning);
    }

    /**
     * ENABLED is returned only for a false-to-true change and DISABLED only for true-to-false.
     * Repeated calls with the same value are NO_CHANGE.
     */
    private EmbMemoryManagerStatus didManagerStatusChanged(boolean isEnabled) {
        if (status == isEnabled) {
            return EmbMemoryManagerStatus.NO_CHANGE;
        }

        if (!isEnabled && status) {
            return EmbMemoryManagerStatus.MEMORY_MANAGER_DISABLED;
        }

        return EmbMemoryManagerStatus.MEMORY_MANAGER_ENABLED;
    }

    void onManagerStatusChanged(boolean enabledStatus) {
        switch (didManagerStatusChanged(enabledStatus)) {
            case MEMORY_MANAGER_DISABLED:
                // cancel scheduled task then shutdown and clean up executor service
                memoryInfoFuture.cancel(true);
                executorService.shutdown();

                try {
                    // Waits at most 2000 ms before forcing the shutdown.
                    if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        EmbLogger.logWarning("Executor service was not safely terminated.");

                        // try to force shutdown
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    EmbLogger.logWarning("Error while shutting down executor", e);

                    // force shutdown and restore the interrupt status
                    executorService.shutdownNow();
                    // Restores the interrupt flag so callers up the stack can still see it.
                    Thread.currentThread().interrupt();
                }

                // clear samples and memory warnings on disabled
                samples.clear();
                memoryWarnings.clear();
                break;

            case MEMORY_MANAGER_ENABLED:
                // A shut-down executor rejects new tasks, so a fresh one is needed after a
                // disable.
                if (executorService.isShutdown()) {
                    executorService = Executors.newSingleThreadScheduledExecutor();
                }

                startObservingMemoryInfo();
                break;

            default:
                break;
        }

        // Updated last, because didManagerStatusChanged compares against the previous value.
        status = enabledStatus;
    }
}
