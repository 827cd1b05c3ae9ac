/*
 * Records a time interval in epoch milliseconds that starts at construction and is closed by
 * endInterval, with an optional value and extra JSON payloads. It renders the interval as a server
 * JSON object, and zero marks an unset time.
 */
package io.embrace.android.embracesdk;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class IntervalMeasurement implements IInterval {
    private long startTime = 0;
    private long endTime = 0;
    private String value;
    private Map<String, Object> additionalPayloads;

    IntervalMeasurement() {
        startTime = Calendar.getInstance().getTimeInMillis();
        additionalPayloads = new HashMap<>();
    }

    IntervalMeasurement(String value) {
        this();
        this.value = value;
    }

    void addPayload(JSONObject body, String key) {
        if (body == null || key == null) {
            EmbraceLogger.logWarning("can't add additional event payload with a null key or body");
            return;
        }

        additionalPayloads.put(key, body);
    }

    /**
     * Only the first call sets the end time, so repeated calls keep the original end.
     */
    void endInterval() {
        if (endTime == 0) {
            endTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Returns -1 while the interval is open; for example, start 1,000 and end 1,250 give 250.
     */
    long getDuration() {
        if (endTime == 0 || startTime == 0) {
            return -1;
        }
        return endTime - startTime;
    }

    /**
     * Keys st, en and v are written only when set, so an open interval has no en.
     */
    private JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            if (startTime != 0) {
                object.put("st", startTime);
            }
            if (endTime != 0) {
                object.put("en", endTime);
            }
            if (value != null) {
                object.put("v", value);
            }
        } catch (JSONException e) {
            EmbraceLogger.logWarning("Failed to serialize object to JSON", e);
            object = null;
        }
        return object;
    }

    /**
     * Extra payloads are copied after the base fields, so one stored under st, en or v replaces
     * that field.
     */
    JSONObject getServerPayload() {
        JSONObject json = toJson();
        try {
            for (String key : additionalPayloads.keySet()) {
                json.put(key, additionalPayloads.get(key));
            }
        } catch (JSONException e) {
            EmbraceLogger.logWarning("Failed to serialize object to JSON", e);
            json = null;
        }
        return json;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }
}
