package io.embrace.android.embracesdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores information about a network call
 */
class NetworkInfo implements Serializable {

    /**
     * The duration (in milliseconds) of the network call
     */
    private final long duration;
    /**
     * The status code of the network call
     */
    private final int statusCode;
    /**
     * The relative time (in milliseconds) between the start of the session and the network call
     */
    private final long startTime;

    /**
     * @param duration   The duration (in milliseconds) of the network call
     * @param statusCode The status code of the call
     * @param startTime  The start time of the call
     */
    NetworkInfo(long duration, int statusCode, long startTime) {
        // Keys are short codes: rc is the status code, st the start time and dur the duration.
        this.duration = duration;
        this.statusCode = statusCode;
        this.startTime = startTime;
    }

    /**
     * Returns status code, start time and duration as a JSON object
     *
     * @return JSON object with status code, start time and duration
     */
    JSONObject toJson() {
        JSONObject networkCallObj = new JSONObject();
        try {
            networkCallObj.put("rc", statusCode);
            networkCallObj.put("st", startTime);
            networkCallObj.put("dur", duration);
        } catch (JSONException e) {
            //If we get an error, reset the JSON Object to a default empty JSONObject
            networkCallObj = new JSONObject();
        }
        // Never null: a failed put yields an empty object rather than a partial one, unlike
        // NetworkCall.toJson.
        return networkCallObj;
    }
}
