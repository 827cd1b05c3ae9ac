/*
 * Carries an exception's name, message and stack trace lines, converting them to JSON under the
 * keys "n", "m" and "tt" and back from that JSON text.
 */
package io.embrace.android.embracesdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EmbraceException {

    private String exceptionName;

    private String exceptionMessage;

    /**
     * Starts empty so serialising an unset trace gives an empty array.
     */
    private List<String> exceptionStackTrace = new ArrayList<>();

    EmbraceException() {
        //do nothing
    }

    EmbraceException(String jsonStr) {
        JSONObject json;
        try {
            // Unparseable text falls back to an empty object, giving empty name and message.
            json = new JSONObject(jsonStr);
        } catch (JSONException e){
            EmbraceLogger.logWarning("Failed to initialize EmbraceException from JSON string.");
            json = new JSONObject();
        }
        // optString gives empty strings, not null, for missing keys.
        exceptionName = json.optString("n");
        exceptionMessage = json.optString("m");
        JSONArray array = json.optJSONArray("tt");
        if (array != null) {
            for (int i = 0; i < array.length(); i++){
                exceptionStackTrace.add(array.optString(i));
            }
        }
    }

    void setExceptionName(String name) {
        exceptionName = name;
    }

    void setExceptionMessage(String message){
        exceptionMessage = message;
    }

    void setExceptionStackTrace(List<String> stackTrace){
        exceptionStackTrace = stackTrace;
    }

    /**
     * Converts the exception to JSON format
     * @return JSONObject representation of the exception
     */
    JSONObject toJson() {
        JSONObject payload = new JSONObject();
        try{
            // Null name or message is omitted rather than written.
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
            // Always written, even when empty.
            payload.put("tt", stackTraceArray);
        } catch (JSONException e){
            // A JSON failure yields null, not a partial object.
            payload = null;
        }
        return payload;
    }
}
