package io.embrace.android.embracesdk;

import java.util.ArrayList;
import java.util.List;

/* Package-access */ class TimestampUtils {

    /* Package-access */ static List<? extends ITimestamp> getWithinInterval(
            List<? extends ITimestamp> listToFilter,
            long startTime,
            long endTime) {
        List<ITimestamp> result = new ArrayList<>();
        for (ITimestamp element : listToFilter) {
            // Zero represents infinity, so if the end time is zero, it should be included
            if (element.getTimestamp() >= startTime &&
                    (endTime <= 0 || element.getTimestamp() <= endTime)) {
                result.add(element);
            }
        }

        // Returns a new list and leaves the input unchanged.
        return result;
    }
}
