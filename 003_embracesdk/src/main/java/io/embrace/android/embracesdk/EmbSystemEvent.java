/*
 * Records a moment-in-time system measurement with an optional float value and turns it into a
 * small JSON object; session code collects these as memory warnings and battery measurements.
 */
package io.embrace.android.embracesdk;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

class EmbSystemEvent implements Timestamped {
    private long timestamp;
    private Float value;

    private static final String EmbSystemEventTimestampKey = "ts";
    private static final String EmbSystemEventValueKey = "v";

    /**
     * Builds an event with no value, so toJson writes only the timestamp.
     */
    EmbSystemEvent(){
        this(null);
    }

    EmbSystemEvent(Float value){
        this.value = value;
        // Wall-clock milliseconds at construction time.
        this.timestamp = Calendar.getInstance().getTimeInMillis();
    }

    /** Returns object representation of system event. */
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(EmbSystemEventTimestampKey, timestamp);
            if(value != null) {
                jsonObject.put(EmbSystemEventValueKey, value);
            }
        } catch (JSONException e) {
            EmbLogger.logError("error creating system event object", e);
            // Callers receive null instead of a partial object.
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public long getTimestamp(){
        return timestamp;
    }
}
