/*
 * Samples this process's share of CPU time every 100 ms on one background thread and records each
 * stretch of high usage as an interval measurement. Enabling opens the /proc stat readers and
 * schedules the sampler. Each sample computes usage from the change in system and process ticks,
 * and opens or closes the current interval when usage crosses the critical threshold. Session code
 * later asks for the intervals within a session's span that last at least the critical duration.
 * Disabling stops the sampler, discards all intervals and closes the readers.
 */
package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;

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

class ProcessManager {

    /**
     * Result of comparing a requested enabled flag with the current one; drives the switch in
     * onManagerStatusChanged.
     */
    private enum Status {
        NO_CHANGE, PROCESS_MANAGER_ENABLED, PROCESS_MANAGER_DISABLED
    }

    private static final ProcessManager manager = new ProcessManager();

    private boolean isManagerEnabled = false;
    /**
     * True while an interval is open, so that recordSample reacts only to crossings of the
     * threshold.
     */
    private boolean inHighCpuPeriod = false;

    /**
     * Sampling period, and so also the spacing between the two tick readings that readCpuUsage
     * compares.
     */
    private static final int SAMPLE_INTERVAL_IN_MILLISECONDS = 100;
    private final static long SHUTDOWN_TIMEOUT_MS = 2000;

    private IntervalMeasurement currentInterval = null;
    /**
     * Tick totals from the previous sample; a zero up time means no earlier sample exists, so the
     * first reading yields no usage.
     */
    private long totalUpTimeBefore;
    private long totalProcessCpuTimeBefore;
    // Written by the sampler thread and read by session threads.
    private final List<IInterval> criticalIntervals = new CopyOnWriteArrayList<>();

    private BufferedReader procStatsBufferedReader;
    private BufferedReader procStatsPidBufferedReader;

    private ScheduledExecutorService executorService;
    private Future cpuInfoFuture;

    private Runnable cpuInfoRunnable = new Runnable() {
        public void run() {
            recordSample();
        }
    };

    static ProcessManager getManager() {
        return manager;
    }

    private ProcessManager() {
        executorService = Executors.newSingleThreadScheduledExecutor();
    }

    private void startObservingCpuInfo() {
        cpuInfoFuture = executorService.scheduleAtFixedRate(cpuInfoRunnable, 0, SAMPLE_INTERVAL_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the process's fraction of total CPU ticks since the previous call, capped at 1. It
     * returns null on the first sample, after a failed read, or when no ticks elapsed. Example: up
     * time moving from 1000 to 1400 while process time moves from 200 to 300 gives 100 / 400 =
     * 0.25.
     */
    private Float readCpuUsage() {
        // Make sure the stream is closed and opened before every read
        closeBufferedReaderStreams();
        // Reading again from an open reader would return the next line rather than the first, so
        // both readers start fresh each time.
        openBufferedReaderStreams();

        long totalUpTime = getTotalUpTime();
        long totalProcessCpuTime = getTotalProcessCpuTime();

        Float cpuUsage = null;
        // The baseline moves only when both reads succeed, so the next good sample spans any
        // failed one.
        if (totalUpTime > -1 && totalProcessCpuTime > -1) {
            if (totalUpTimeBefore != 0) {
                long totalUpTimeDiff = totalUpTime - totalUpTimeBefore;
                long processCpuTimeDiff = totalProcessCpuTime - totalProcessCpuTimeBefore;

                cpuUsage = (totalUpTimeDiff > 0) ? restrictPercentage((float) processCpuTimeDiff / totalUpTimeDiff) : null;
            }

            totalUpTimeBefore = totalUpTime;
            totalProcessCpuTimeBefore = totalProcessCpuTime;
        }

        return cpuUsage;
    }

    /**
     * Sums the user, nice, system, idle, iowait, irq and softirq tick counts from the aggregate
     * first line of /proc/stat; returns -1 when the reader is missing or the read throws
     * IOException.
     */
    private long getTotalUpTime() {
        if (procStatsBufferedReader != null) {
            try {
                String record = procStatsBufferedReader.readLine();
                // The pattern absorbs the run of spaces after the leading label, so index 0 is the
                // label and indexes 1 to 7 hold the counters; the limit of 9 leaves the remaining
                // counters unsplit in the last element.
                String[] totalUpTime = record.split("[ ]+", 9);

                long user = Long.parseLong(totalUpTime[1]);
                long nice = Long.parseLong(totalUpTime[2]);
                long system = Long.parseLong(totalUpTime[3]);
                long idle = Long.parseLong(totalUpTime[4]);
                long iowait = Long.parseLong(totalUpTime[5]);
                long irq = Long.parseLong(totalUpTime[6]);
                long softirq = Long.parseLong(totalUpTime[7]);

                return user + nice + system + idle + iowait + irq + softirq;
            } catch (IOException e) {
                EmbraceLogger.logError("error reading file stream", e);
            }
        } else {
            EmbraceLogger.logError(String.format("File stream %s is not opened", "/proc/stat"));
        }

        return -1;
    }

    /**
     * Sums this process's user and system ticks plus those of its waited-for children, which are
     * the 14th to 17th fields (indexes 13 to 16) of /proc/<pid>/stat; returns -1 when the reader
     * is missing or the read throws IOException.
     */
    private long getTotalProcessCpuTime() {
        if (procStatsPidBufferedReader != null) {
            try {
                String record = procStatsPidBufferedReader.readLine();
                String[] totalProcessCpuTime = record.split("[ ]+", 18);

                long utime = Long.parseLong(totalProcessCpuTime[13]);
                long stime = Long.parseLong(totalProcessCpuTime[14]);
                long cutime = Long.parseLong(totalProcessCpuTime[15]);
                long cstime = Long.parseLong(totalProcessCpuTime[16]);

                return utime + stime + cutime + cstime;
            } catch (IOException e) {
                EmbraceLogger.logError("error reading file stream", e);
            }
        } else {
            EmbraceLogger.logError(String.format("File stream %s is not opened",
                    "/proc/" + android.os.Process.myPid() + "/stat"));
        }

        return -1;
    }

    private void recordSample() {
        Float cpuUsage = readCpuUsage();
        if (cpuUsage != null) {
            boolean peggingCpu = cpuUsage >= EmbracePrivateConstants.CPU_PROFILING_CRITICAL_THRESHOLD;

            // An interval opens when usage reaches the threshold and closes on the first sample
            // below it; repeated samples on the same side do nothing, and a null usage changes
            // nothing.
            if (peggingCpu && !inHighCpuPeriod) {
                startHighUtilizationPeriod();
            } else if (!peggingCpu && inHighCpuPeriod) {
                endHighUtilizationPeriod();
            }
        }
    }

    /* Package-access */ List<IntervalMeasurement> getCriticalIntervalsBetweenWithDuration(
            long start, long end) {
        return getCriticalIntervalsBetweenWithDuration(start, end, EmbracePrivateConstants.CRITICAL_INTERVAL_DURATION);
    }

    /**
     * Keeps the critical intervals that the filter selects for the time range, then drops those
     * whose getDuration is below minDuration.
     */
    private List<IntervalMeasurement> getCriticalIntervalsBetweenWithDuration(
            long start,
            long end,
            long minDuration) {
        List<IntervalMeasurement> intervals = (List<IntervalMeasurement>) FilterableUtils.filter(
                criticalIntervals, start, end);

        Iterator<IntervalMeasurement> iter = intervals.iterator();
        while (iter.hasNext()) {
            IntervalMeasurement intervalMeasurement = iter.next();

            if (intervalMeasurement.getDuration() < minDuration) {
                iter.remove();
            }
        }

        return intervals;
    }

    /**
     * Uses the session's start and end times as the range, passing 0 as the end while the session
     * has no end time.
     */
    List<IntervalMeasurement> getCriticalIntervalsDuringSession(Session session) {
        return getCriticalIntervalsBetweenWithDuration(
                session.getStartTime().getTime(),
                session.getEndTime() != null ? session.getEndTime().getTime() : 0);
    }

    private void startHighUtilizationPeriod() {
        inHighCpuPeriod = true;
        IntervalMeasurement interval = new IntervalMeasurement();
        // The interval is added to the shared list as soon as it opens, so queries can see it
        // before it ends.
        criticalIntervals.add(interval);
        currentInterval = interval;
    }

    private void endHighUtilizationPeriod() {
        inHighCpuPeriod = false;

        if (currentInterval == null) {
            return;
        }

        currentInterval.endInterval();
        currentInterval = null;
    }


    /**
     * NO_CHANGE when the flag matches the current one, PROCESS_MANAGER_DISABLED for true to false,
     * and PROCESS_MANAGER_ENABLED for false to true.
     */
    private Status didManagerStatusChanged(boolean isManagerEnabled) {
        if (this.isManagerEnabled == isManagerEnabled) {
            return Status.NO_CHANGE;
        }

        if (!isManagerEnabled && this.isManagerEnabled) {
            return Status.PROCESS_MANAGER_DISABLED;
        }

        return Status.PROCESS_MANAGER_ENABLED;
    }

    /**
     * Synchronized so that concurrent toggles apply one after another; the stored flag is updated
     * only after the transition's work is done.
     */
    synchronized void onManagerStatusChanged(boolean isManagerEnabled) {
        switch (didManagerStatusChanged(isManagerEnabled)) {
            case PROCESS_MANAGER_DISABLED:
                // Shutdown stops further runs and cancel interrupts one in progress; the wait of
                // up to 2000 ms lets the sampler finish before the intervals and readers it uses
                // are reset.
                executorService.shutdown();
                cpuInfoFuture.cancel(true);
                try {
                    if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        EmbraceLogger.logWarning("Executor service was not safely terminated.");
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    EmbraceLogger.logWarning("Error while shutting down executor", e);

                    executorService.shutdownNow();
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // the caller can still see it.
                    Thread.currentThread().interrupt();
                }

                // A later enable starts with an empty history, and ending the open interval resets
                // inHighCpuPeriod for the next run.
                criticalIntervals.clear();
                if (inHighCpuPeriod) {
                    endHighUtilizationPeriod();
                }

                closeBufferedReaderStreams();
                break;
            case PROCESS_MANAGER_ENABLED:
                // A shut-down executor rejects new tasks, so a fresh single-thread executor is
                // created after an earlier disable.
                if (executorService.isShutdown()) {
                    executorService = Executors.newSingleThreadScheduledExecutor();
                }

                openBufferedReaderStreams();
                startObservingCpuInfo();
                break;
            default:
                break;
        }

        this.isManagerEnabled = isManagerEnabled;
    }

    /**
     * Caps a usage fraction at 1, so 1.3 becomes 1 while 0.4 passes through unchanged.
     */
    private float restrictPercentage(float percentage) {
        return percentage > 1 ? 1 : percentage;
    }

    /**
     * Not synchronized: the sampler thread opens and closes these readers while sampling, and
     * status changes only once it has stopped, so a disable does not wait on its own lock.
     */
    private void openBufferedReaderStreams() {
        try {
            procStatsBufferedReader = new BufferedReader(new FileReader("/proc/stat"));
        } catch (FileNotFoundException e) {
            EmbraceLogger.logError("error opening stream", e);
            procStatsBufferedReader = null;
        }

        try {
            procStatsPidBufferedReader = new BufferedReader(
                    new FileReader("/proc/" + android.os.Process.myPid() + "/stat"));
        } catch (FileNotFoundException e) {
            EmbraceLogger.logError("error opening stream", e);
            procStatsPidBufferedReader = null;
        }
    }

    private void closeBufferedReaderStreams() {
        if (procStatsBufferedReader != null) {
            try {
                procStatsBufferedReader.close();
            } catch (IOException e) {
                EmbraceLogger.logError("error closing stream", e);
            } finally {
                // Nulling the field even when close throws makes the getters report a missing
                // stream instead of reading a closed one.
                procStatsBufferedReader = null;
            }
        }

        if (procStatsPidBufferedReader != null) {
            try {
                procStatsPidBufferedReader.close();
            } catch (IOException e) {
                EmbraceLogger.logError("error closing stream", e);
            } finally {
                procStatsPidBufferedReader = null;
            }
        }
    }
}
