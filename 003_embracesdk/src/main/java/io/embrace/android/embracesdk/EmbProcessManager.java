/*
 * Samples this process's share of total CPU time every 100 ms and records the stretches where that
 * share stays at or above 0.9 as critical intervals. Sampling runs only between
 * onManagerStatusChanged(true) and onManagerStatusChanged(false). Enabling schedules recordSample
 * on a single-thread executor; disabling stops the executor, clears the intervals and closes the
 * stat readers. Each sample compares cumulative counters from /proc/stat and /proc/<pid>/stat with
 * the previous reading, so the first reading only sets a baseline. Callers query intervals by time
 * range or session, and get back only those lasting at least the configured minimum duration.
 */
package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.constants.EmbPrivateConstants;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class which records CPU usage information about your app processes.<br/>
 * The samples are used to identify critical intervals
 * when there are periods of high CPU utilization.
 */
class EmbProcessManager {
    private static final EmbProcessManager manager = new
            EmbProcessManager();
    /**
     * Starts false, so nothing samples until the first enable. A disable before any enable is then
     * NO_CHANGE, so cpuInfoFuture is not touched while still null.
     */
    private boolean isManagerEnabled = false;

    private static final int SAMPLE_INTERVAL_IN_MILLISECONDS = 100;

    private static final long SHUTDOWN_TIMEOUT_MS = 2000L;

    /**
     * Cumulative counters from the previous successful read. A totalUpTimeBefore of 0 means no
     * baseline exists yet.
     */
    private long totalUpTimeBefore;
    private long totalProcessCpuTimeBefore;
    /**
     * True exactly while currentInterval is open; recordSample uses it to act only on transitions.
     */
    private boolean inHighCpuPeriod = false;
    private EmbInterval currentInterval = null;
    // Written by the sampler thread and read by callers on other threads.
    private final List<EmbFilterable> criticalIntervals = new CopyOnWriteArrayList<>();
    private BufferedReader procStatsBufferedReader;
    private BufferedReader procStatsPidBufferedReader;

    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    private Future cpuInfoFuture;
    private Runnable cpuInfoRunnable = new Runnable() {
        @Override
        public void run() {
            recordSample();
        }
    };

    static EmbProcessManager getManager() {
        return manager;
    }

    private EmbProcessManager() {
    }

    private void startObservingCpuInfo() {
        cpuInfoFuture = executorService.scheduleAtFixedRate(
                cpuInfoRunnable,
                0,
                SAMPLE_INTERVAL_IN_MILLISECONDS,
                TimeUnit.MILLISECONDS);
    }

    private enum EmbProcessManagerStatus {
        NO_CHANGE,
        PROCESS_MANAGER_ENABLED,
        PROCESS_MANAGER_DISABLED
    }

    private Float readCpuUsage() {
        // Reopening both files each time puts the readers back at their first line, which is the
        // only line the parsers read.
        closeBufferedReaderStreams();
        openBufferedReaderStreams();

        long totalUpTime = getTotalUpTime();
        long totalProcessCpuTime = getTotalProcessCpuTime();

        Float result = null;

        // Either getter returning -1 means a read failed. The sample is then skipped and the old
        // baseline kept.
        if ((totalUpTime > -1) && (totalProcessCpuTime > -1)) {
            if (totalUpTimeBefore != 0) {
                long upTimeDiff = totalUpTime - totalUpTimeBefore;
                long processCpuTimeDiff = totalProcessCpuTime - totalProcessCpuTimeBefore;

                // Example: total time advanced by 400 ticks and process time by 380, giving 0.95.
                // A zero or negative up-time change gives null instead of dividing by it.
                result = upTimeDiff > 0 ? restrictPercentage((float) processCpuTimeDiff / upTimeDiff) : null;
            }

            totalUpTimeBefore = totalUpTime;
            totalProcessCpuTimeBefore = totalProcessCpuTime;
        }

        return result;
    }

    private long getTotalUpTime() {
        if (procStatsBufferedReader != null) {
            try {
                // The first line of /proc/stat is "cpu" followed by aggregate counters. With limit
                // 9, index 0 is the label, 1 to 7 are user, nice, system, idle, iowait, irq and
                // softirq, and the rest stays in index 8. Their sum is the elapsed CPU time over
                // all cores, in clock ticks.
                String[] stats = procStatsBufferedReader.readLine().split("[ ]+", 9);
                long userTime = Long.parseLong(stats[1]);
                long niceTime = Long.parseLong(stats[2]);
                long systemTime = Long.parseLong(stats[3]);
                long idleTime = Long.parseLong(stats[4]);
                long ioWaitTime = Long.parseLong(stats[5]);
                long irqTime = Long.parseLong(stats[6]);
                long softIrqTime = Long.parseLong(stats[7]);

                return userTime + niceTime + systemTime + idleTime + ioWaitTime + irqTime + softIrqTime;
            } catch (IOException e) {
                EmbLogger.logError("error reading file stream", e);
                return -1;
            }
        }

        EmbLogger.logError(String.format("File stream %s is not opened", "/proc/stat"));

        return -1;
    }

    private long getTotalProcessCpuTime() {
        if (procStatsPidBufferedReader != null) {
            try {
                // In /proc/<pid>/stat, zero-based fields 13 to 16 are utime, stime, cutime and
                // cstime. Limit 18 leaves the remainder in index 17. The sum counts time of
                // waited-for children too.
                String[] stats = procStatsPidBufferedReader.readLine().split("[ ]+", 18);
                long userTime = Long.parseLong(stats[13]);
                long systemTime = Long.parseLong(stats[14]);
                long userChildTime = Long.parseLong(stats[15]);
                long systemChildTime = Long.parseLong(stats[16]);

                return userTime + systemTime + userChildTime + systemChildTime;
            } catch (IOException e) {
                EmbLogger.logError("error reading file stream", e);
                return -1;
            }
        }

        EmbLogger.logError(String.format("File stream %s is not opened",
                "/proc/" + android.os.Process.myPid() + "/stat"));

        return -1;
    }

    private void recordSample() {
        Float sample = readCpuUsage();

        if (sample != null) {
            // A null sample (first baseline or a failed read) changes nothing. Otherwise only
            // crossing the 0.9 threshold opens or closes a period; repeated samples on the same
            // side do nothing.
            final Float peggingThreshold = 0.9f;
            boolean pegging = sample >= peggingThreshold;

            if (pegging && !inHighCpuPeriod)
                // We just started a high CPU period
                startHighUtilizationPeriod();
            else if (!pegging && inHighCpuPeriod)
                // We just ended a high CPU period
                endHighUtilizationPeriod();
        }
    }

    /**
     * Uses the shared EmbCriticalIntervalDuration constant as the minimum.
     */
    List<EmbInterval> getCriticalIntervalsBetweenWithDuration(long startTime, long endTime) {
        return getCriticalIntervalsBetweenWithDuration(startTime,
                endTime,
                EmbPrivateConstants.EmbCriticalIntervalDuration);
    }

    private List<EmbInterval> getCriticalIntervalsBetweenWithDuration(long startTime,
                                                                     long endTime,
                                                                     long minimumDuration) {
        // The filtered list is pruned in place, removing intervals shorter than minimumDuration,
        // and then returned.
        List<EmbInterval> filteredList = (List<EmbInterval>) FilterableUtils.filter(criticalIntervals, startTime, endTime);
        Iterator<EmbInterval> intervalIterator = filteredList.iterator();

        while (intervalIterator.hasNext()) {
            EmbInterval interval = intervalIterator.next();

            if (interval.getDuration() < minimumDuration) {
                intervalIterator.remove();
            }
        }

        return filteredList;
    }

    /**
     * A session with no end time yet passes 0 as the end bound.
     */
    List<EmbInterval> getCriticalIntervalsDuringSession(EmbSession session) {
        return getCriticalIntervalsBetweenWithDuration(session.getStartTime().getTime(),
                session.getEndTime() != null ? session.getEndTime().getTime() : 0,
                EmbPrivateConstants.EmbCriticalIntervalDuration);
    }

    private void startHighUtilizationPeriod() {
        inHighCpuPeriod = true;
        EmbInterval highUsageInterval = new EmbInterval();
        criticalIntervals.add(highUsageInterval);
        currentInterval = highUsageInterval;
    }

    /**
     * The flag is reset even when no interval is open, so state stays consistent.
     */
    private void endHighUtilizationPeriod() {
        inHighCpuPeriod = false;
        if (currentInterval == null) {
            return;
        }
        currentInterval.endInterval();
        currentInterval = null;
    }

    /**
     * Worked cases: enabled true with new false gives PROCESS_MANAGER_DISABLED; enabled false with
     * new true gives PROCESS_MANAGER_ENABLED; equal values give NO_CHANGE.
     */
    private EmbProcessManagerStatus didManagerStatusChanged(boolean newIsManagerEnabled) {
        if (isManagerEnabled == newIsManagerEnabled) {
            return EmbProcessManagerStatus.NO_CHANGE;
        } else if (!newIsManagerEnabled && isManagerEnabled) {
            return EmbProcessManagerStatus.PROCESS_MANAGER_DISABLED;
        }

        return EmbProcessManagerStatus.PROCESS_MANAGER_ENABLED;
    }

    /**
     * Synchronized so concurrent enable and disable calls apply one at a time.
     */
    synchronized void onManagerStatusChanged(boolean newIsManagerEnabled) {
        switch (didManagerStatusChanged(newIsManagerEnabled)) {
            case PROCESS_MANAGER_DISABLED:
                // shutdown stops further runs, and cancel(true) interrupts a sample in progress
                // before the bounded wait.
                executorService.shutdown();
                cpuInfoFuture.cancel(true);
                try {
                    if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        EmbLogger.logWarning("Executor service was not safely terminated.");
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    EmbLogger.logWarning("Error while shutting down executor", e);
                    executorService.shutdownNow();
                    Thread.currentThread().interrupt();
                }
                // The list is cleared before the open period is ended, so that interval is ended
                // but no longer stored; only the flags and currentInterval are reset.
                criticalIntervals.clear();
                if (inHighCpuPeriod) {
                    endHighUtilizationPeriod();
                }
                // Readers are closed after the executor wait, so a sample that has finished no
                // longer uses them.
                closeBufferedReaderStreams();
                break;
            case PROCESS_MANAGER_ENABLED:
                if (executorService.isShutdown()) {
                    executorService = Executors.newSingleThreadScheduledExecutor();
                }
                openBufferedReaderStreams();
                startObservingCpuInfo();
                break;
            default:
                break;
        }

        isManagerEnabled = newIsManagerEnabled;
    }

    /**
     * Clamps ratios above 1 down to 1.0; for example, 1.2 becomes 1.0. Values at or below 1 pass
     * through unchanged.
     */
    private float restrictPercentage(float percentage) {
        if (percentage > 1.0f) {
            return 1.0f;
        } else {
            return percentage;
        }
    }

    /**
     * Each file is opened separately. A failure leaves only that reader null, so its getter logs
     * and returns -1.
     */
    private void openBufferedReaderStreams() {
        try {
            procStatsBufferedReader = new BufferedReader(new FileReader("/proc/stat"));
        } catch (FileNotFoundException e) {
            EmbLogger.logError("error opening stream", e);
            procStatsBufferedReader = null;
        }

        try {
            procStatsPidBufferedReader = new BufferedReader(
                    new FileReader("/proc/" + android.os.Process.myPid() + "/stat"));
        } catch (FileNotFoundException e) {
            EmbLogger.logError("error opening stream", e);
            procStatsPidBufferedReader = null;
        }
    }

    /**
     * finally nulls each reader even if close throws, so the next open starts from a clean state.
     */
    private void closeBufferedReaderStreams() {
        if (procStatsBufferedReader != null) {
            try {
                procStatsBufferedReader.close();
            } catch (IOException e) {
                EmbLogger.logError("error closing stream", e);
            } finally {
                procStatsBufferedReader = null;
            }
        }

        if (procStatsPidBufferedReader != null) {
            try {
                procStatsPidBufferedReader.close();
            } catch (IOException e) {
                EmbLogger.logError("error closing stream", e);
            } finally {
                procStatsPidBufferedReader = null;
            }
        }
    }
}
