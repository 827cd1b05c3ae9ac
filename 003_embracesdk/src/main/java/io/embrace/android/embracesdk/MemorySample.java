package io.embrace.android.embracesdk;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

class MemorySample implements ITimestamp {

    private final long timestamp;

    private final long memoryUsed;

    private final long memoryFree;

    /**
     * Arguments are in megabytes, as divided by MemoryManager.recordSample. The timestamp is
     * the construction time.
     */
    MemorySample(long memoryUsage, long freeMemory) {
        timestamp = Calendar.getInstance().getTimeInMillis();
        memoryFree = freeMemory;
        memoryUsed = memoryUsage;
    }

    /**
     * Converts a memory sample to a JSON object containing its timestamp, memory
     * used, and memory remaining.
     */
    JSONObject toJson() {
        JSONObject returnObject = new JSONObject();

        try {
            if (timestamp != 0) {
                returnObject.put("ts", timestamp);
            }

            // A zero reading is omitted, just like an unset field. Below 1 MB, both values round
            // down to zero.
            if (memoryUsed != 0) {
                returnObject.put("us", memoryUsed);
            }

            if (memoryFree != 0) {
                returnObject.put("fr", memoryFree);
            }
        } catch (JSONException e) {
            returnObject = null;
        }

        return returnObject;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
