/*
 * Holds an optional float value stamped with its creation time in epoch milliseconds, and
 * serializes it to JSON as "ts" plus "v" when a value is present.
 */
package io.embrace.android.embracesdk;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/* Package-access */ class SystemEvent implements ITimestamp {

    private final static String SYSTEM_EVENT_TIMESTAMP_KEY = "ts";
    private final static String SYSTEM_EVENT_VALUE_KEY = "v";

    private long timestamp;
    private Float value;

    /* Package-access */ SystemEvent() {
        // The no-argument form records only the time, so toJson then omits the value key.
        this(null);
    }

    /* Package-access */ SystemEvent(Float value) {
        this.value = value;
        this.timestamp = Calendar.getInstance().getTimeInMillis();
    }

    /* Package-access */ JSONObject toJson() {
        JSONObject eventObject = new JSONObject();
        try {
            eventObject.put(SYSTEM_EVENT_TIMESTAMP_KEY, timestamp);
            if (value != null) {
                eventObject.put(SYSTEM_EVENT_VALUE_KEY, value);
            }
        } catch (JSONException e) {
            EmbraceLogger.logError("error creating system event object", e);
            // A failed put yields null rather than a partial object, so callers must handle a null
            // result.
            eventObject = null;
        }

        return eventObject;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

}
