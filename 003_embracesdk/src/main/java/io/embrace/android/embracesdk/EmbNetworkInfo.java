package io.embrace.android.embracesdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the other models, this one never returns null from toJson.
 */
class EmbNetworkInfo implements Serializable {

    private final long duration;

    private final int statusCode;

    private final long startTime;

    /**
     * The constructor for the network info class
     * @param duration  The duration of the request
     * @param statusCode    The status code returned
     * @param startTime The start time of the request
     */
    EmbNetworkInfo(long duration, int statusCode, long startTime) {
        this.duration = duration;
        this.statusCode = statusCode;
        this.startTime = startTime;
    }

    /**
     * Converts the network info object to a json object
     * @return  The json representation
     */
    JSONObject toJson() {
        JSONObject returnObject = new JSONObject();

        try {
            returnObject.put("rc", statusCode);
            returnObject.put("st", startTime);
            returnObject.put("dur", duration);
        } catch (JSONException e) {
            // On failure this returns an empty object rather than null, so partly written fields
            // are dropped.
            returnObject = new JSONObject();
        }

        return returnObject;
    }

}
