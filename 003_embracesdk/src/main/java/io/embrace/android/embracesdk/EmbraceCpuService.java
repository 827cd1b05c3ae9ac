/*
 * Samples this process's CPU share every 100 ms on a single scheduled worker, reading /proc/stat
 * and /proc/<pid>/stat. Each sample divides the process's CPU tick growth by the whole system's
 * tick growth since the previous sample. Only changes across the 70% threshold are recorded. The
 * sampling thread and callers of getCpuCriticalIntervals share the transition map, so both lock on
 * the instance. If either proc file cannot be opened, nothing is scheduled and resources are
 * released at once.
 */
package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.utils.exceptions.Unchecked;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class EmbraceCpuService implements CpuService {

    private static final double HIGH_CPU_USAGE_THRESHOLD = 0.7;

    private final AtomicInteger failureCount = new AtomicInteger(0);
    private final ScheduledWorker cpuWorker;
    /**
     * Keys are wall-clock milliseconds of a state change. An entry is added only when its state
     * differs from the last one, so values alternate.
     */
    private final NavigableMap<Long, Boolean> cpuPegging;

    /**
     * These hold the previous cumulative tick counts and stay null until the first successful
     * sample, so that sample only sets a baseline.
     */
    private volatile Long lastUptime, lastCpuTime;

    private RandomAccessFile procFile;
    private RandomAccessFile pidProcFile;

    EmbraceCpuService() {
        cpuWorker = ScheduledWorker.ofSingleThread("CPU Service");
        cpuPegging = new TreeMap<>();

        try {
            procFile = new RandomAccessFile("/proc/stat", "r");
            pidProcFile = new RandomAccessFile("/proc/" + android.os.Process.myPid() + "/stat", "r");
            cpuWorker.scheduleAtFixedRate(() -> cpuSample(), 0, 100, TimeUnit.MILLISECONDS);
        } catch (FileNotFoundException ex) {
            EmbraceLogger.logInfo("CPU monitoring is currently not supported on this device.");
            close();
        } catch (Exception ex) {
            EmbraceLogger.logDebug("EmbraceCpuService failed to start. CPU monitoring unavailable.", ex);
            close();
        }
    }

    private long getTotalUpTime() {
        if (procFile != null) {
            try {
                procFile.seek(0);
                // The first line of /proc/stat is the aggregate cpu line. A limit of 9 splits out
                // fields 1 to 7 (user through softirq) and leaves any later fields together in the
                // last slot.
                String[] stats = procFile.readLine().split("[ ]+", 9);
                long userTime = Long.parseLong(stats[1]);
                long niceTime = Long.parseLong(stats[2]);
                long systemTime = Long.parseLong(stats[3]);
                long idleTime = Long.parseLong(stats[4]);
                long ioWaitTime = Long.parseLong(stats[5]);
                long irqTime = Long.parseLong(stats[6]);
                long softIrqTime = Long.parseLong(stats[7]);

                return userTime + niceTime + systemTime + idleTime + ioWaitTime
                    + irqTime + softIrqTime;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        throw new IllegalStateException("proc file reader not initialized");
    }

    private long getTotalProcessCpuTime() {
        if (pidProcFile != null) {
            try {
                pidProcFile.seek(0);
                // Fields 13 to 16 are the process's user, system and waited-for children's user
                // and system ticks. A limit of 18 leaves the rest unsplit.
                String[] stats = pidProcFile.readLine().split("[ ]+", 18);
                long userTime = Long.parseLong(stats[13]);
                long systemTime = Long.parseLong(stats[14]);
                long userChildTime = Long.parseLong(stats[15]);
                long systemChildTime = Long.parseLong(stats[16]);

                return userTime + systemTime + userChildTime + systemChildTime;
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        throw new IllegalStateException("PID proc file reader not initialized");
    }

    private void cpuSample() {
        try {
            long uptime = getTotalUpTime();
            long cpuTime = getTotalProcessCpuTime();

            if (lastUptime != null && lastCpuTime != null) {
                long uptimeDiff = uptime - lastUptime;
                long cpuTimeDiff = cpuTime - lastCpuTime;
                // System ticks that have not advanced would mean division by zero, so the sample
                // is skipped and only the baseline moves.
                if (uptimeDiff > 0) {
                    // For example, if process ticks grew by 8 while system ticks grew by 10, the
                    // ratio is 0.8, which counts as pegging. The ratio is capped at 1.
                    double result = Math.min(1, (double) cpuTimeDiff / uptimeDiff);
                    saveResult(result);
                }
            }
            lastUptime = uptime;
            lastCpuTime = cpuTime;
        } catch (Exception ex) {
            // A debug log is written only on the 51st consecutive error count, then the counter
            // restarts, so persistent read failures do not flood the log.
            if (failureCount.incrementAndGet() > 50) {
                EmbraceLogger.logDebug("Failed to sample CPU usage", ex);
                failureCount.set(0);
            }
        }
    }

    private void saveResult(double result) {
        synchronized (this) {
            boolean pegging = result > HIGH_CPU_USAGE_THRESHOLD;
            if (cpuPegging.isEmpty() || cpuPegging.lastEntry().getValue() != pegging) {
                cpuPegging.put(System.currentTimeMillis(), pegging);
            }
        }
    }

    @Override
    public List<Interval> getCpuCriticalIntervals(long startTime, long endTime) {
        synchronized (this) {
            List<Interval> results = new ArrayList<>();
            // subMap includes startTime and excludes endTime, so only high-usage transitions
            // inside the window count. Each interval ends at the next transition, even if that
            // lies after endTime. If usage is still high, the interval has zero length.
            for (Map.Entry<Long, Boolean> entry : cpuPegging.subMap(startTime, endTime).entrySet()) {
                if (entry.getValue()) {
                    long currentTime = entry.getKey();
                    Long next = cpuPegging.higherKey(currentTime);
                    results.add(new Interval(currentTime, next != null ? next : currentTime));
                }

            }
            return results;
        }
    }

    @Override
    public void close() {
        // This is also reached from the constructor's failure paths. Each file is closed only if
        // it was opened.
        cpuWorker.close();

        if (procFile != null) {
            Unchecked.wrap(() -> procFile.close());
        }

        if (pidProcFile != null) {
            Unchecked.wrap(() -> pidProcFile.close());
        }
    }

}
