/*
 * Selects the intervals that overlap a time window, treating an end time of zero or less as still
 * open.
 */
package io.embrace.android.embracesdk;

import java.util.ArrayList;
import java.util.List;

public class FilterableUtils {
    private FilterableUtils() {
    }

    public static List<? extends IInterval> filter(List<? extends IInterval> listToFilter, long lowerBound, long upperBound) {
        List<IInterval> result = new ArrayList<>();
        for (IInterval interval : listToFilter) {
            long startTime = interval.getStartTime();
            long endTime = interval.getEndTime();
            // Bounds are inclusive: with window 100..200, intervals 50..100 and 150..0 pass, while
            // 50..90 and 201..300 fail.
            boolean isFilterable = startTime <= upperBound && (endTime <= 0 || endTime >= lowerBound);
            if (isFilterable) {
                result.add(interval);
            }
        }
        return result;
    }
}
