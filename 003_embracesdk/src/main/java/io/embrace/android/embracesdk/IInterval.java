package io.embrace.android.embracesdk;

/**
 * FilterableUtils treats an end time of zero or less as an interval still open.
 */
public interface IInterval {
    /**
     * Get the start time of the interval.
     */
    long getStartTime();

    /**
     * Get the end time of the interval
     */
    long getEndTime();
}
