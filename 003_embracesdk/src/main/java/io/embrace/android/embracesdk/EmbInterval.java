package io.embrace.android.embracesdk;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model class for EmbInterval.
 */
class EmbInterval implements EmbFilterable {

    /**
     * Zero means "not set" for both times: toJson omits a zero time and getDuration returns -1
     * while either is zero.
     */
    private long startTime = 0;

    private long endTime   = 0;

    private String value;

    private Map<String, Object> additionalPayloads;

    //  Constructors  -----------------------------------------------------------------------------

    /**
     * Creates an interval starting now.
     */
    EmbInterval() {
        // Wall-clock milliseconds, so the start is fixed the moment the interval is constructed.
        startTime = Calendar.getInstance().getTimeInMillis();
        additionalPayloads = new HashMap<>();
    }

    EmbInterval(String value) {
        // Delegates so the start time and payload map are set before the value is stored.
        this();
        this.value = value;
    }

    /**
     * Adds an additional namespaced JSON object to Embrace Server payload.
     *
     * @param body   The JSON object to be added.
     * @param bodyKey A key corresponding to the namespace of the body. Expected
     *                 to be non null.
     */
    void addPayload(JSONObject body, String bodyKey) {
        if (body == null || bodyKey == null) {
            EmbLogger.logWarning("can't add additional event payload with a null key or body");
            return;
        }

        // A second body under the same key replaces the first.
        additionalPayloads.put(bodyKey, body);
    }

    /**
     * Ends the interval, unless it has already been ended.
     */
    void endInterval() {
        // Only the first call records a time, so repeated calls keep the earliest end.
        if (endTime == 0) {
            endTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * @return The duration of the interval, or -1 if it has not ended.
     */
    long getDuration() {
        // For example, start 1000 and end 1500 give 500.
        return (endTime == 0 || startTime == 0) ? -1 : endTime - startTime;
    }

    /**
     * @return The object with the startTime, endTime, and value
     */
    private JSONObject toJson() {
        JSONObject returnObject = new JSONObject();

        try {
            if (startTime != 0) {
                returnObject.put("st", startTime);
            }

            if (endTime != 0) {
                returnObject.put("en", endTime);
            }

            if (value != null) {
                returnObject.put("v", value);
            }
        } catch (JSONException e) {
            returnObject = null;
        }

        return returnObject;
    }

    JSONObject getServerPayload() {
        JSONObject modifiedJson = toJson();
        try {
            // Extra payloads are written after the st/en/v fields, so a payload keyed "st", "en"
            // or "v" overwrites them.
            for (String key : additionalPayloads.keySet()) {
                modifiedJson.put(key, additionalPayloads.get(key));
            }
        } catch (JSONException e) {
            modifiedJson = null;
        }

        return modifiedJson;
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
