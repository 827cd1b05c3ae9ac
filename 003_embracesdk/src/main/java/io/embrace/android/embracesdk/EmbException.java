/*
 * Converts a caught exception's name, message and stack-trace lines to and from a compact JSON
 * object with keys "n", "m" and "tt". Objects are built either empty and filled through the
 * setters, or parsed from a JSON string, and toJson writes them back out in that same shape.
 */
package io.embrace.android.embracesdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an exception that was thrown and caught somewhere in an app
 */
class EmbException {

    private String exceptionName;
    private String exceptionMessage;
    private List<String> exceptionStackTrace = new ArrayList<>();

    EmbException() {
    }

    //Constructor for creating an error from a stringified JSON object.
    EmbException(String jsonStr) {
        JSONObject json;

        // Unparseable input is replaced by an empty object, so the fields below still get values
        // instead of the constructor failing.
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            json = new JSONObject();
            EmbLogger.logWarning("Failed to initialize EmbException from JSON string.");
        }

        // optString returns an empty string for a missing key, so after a parse failure both name
        // and message are "" rather than null, and toJson will then write them as "n": "" and "m":
        // "".
        exceptionName = json.optString("n");
        exceptionMessage = json.optString("m");
        JSONArray array = json.optJSONArray("tt");
        // A missing or non-array "tt" leaves the trace list empty. Elements are read with
        // optString, so non-string entries become their string form.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                exceptionStackTrace.add(array.optString(i));
            }
        }
    }

    void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    void setExceptionStackTrace(List<String> exceptionStackTrace) {
        this.exceptionStackTrace = exceptionStackTrace;
    }

    //Constructs a JSON object representing the exception.
    JSONObject toJson() {
        // Name and message are written only when non-null, but "tt" is always present, even as an
        // empty array.
        JSONObject payload = new JSONObject();
        try {
            if (exceptionName != null) {
                payload.put("n", exceptionName);
            }
            if (exceptionMessage != null) {
                payload.put("m", exceptionMessage);
            }

            JSONArray stackTraceArray = new JSONArray();
            for (String stackTrace : exceptionStackTrace) {
                stackTraceArray.put(stackTrace);
            }
            payload.put("tt", stackTraceArray);
        } catch (JSONException e) {
            return null;
        }
        return payload;
    }
}
