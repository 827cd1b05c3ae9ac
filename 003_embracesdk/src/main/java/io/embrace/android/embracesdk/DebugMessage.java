/*
 * Holds one debug message and turns it into a server payload. It can also be rebuilt from that
 * payload's JSON. The message body sits under "db" with keys "m", "ts", "sv", "ex" and "v". Every
 * other top-level JSON object is kept as an additional payload and written back beside the body.
 * The format version goes under "v". getServerPayload first adds the current user, device and app
 * info as additional payloads under "u", "d" and "a". Those replace any restored under the same
 * keys.
 */
package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.constants.EmbraceApiConstants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A debug message logged through the API, with its exceptions and additional payloads.
 */
class DebugMessage implements ITimestamp, Serializable {

    /**
     * Written as the lowercase names of the constants; an unrecognised string maps to null.
     */
    enum Type {DEBUG, ERROR, WARNING, INFO}

    /**
     * Keyed by top-level payload key; every entry is written after "db" and "v".
     */
    private Map<String, JSONObject> additionalPayloads = new HashMap<>();

    private long timestamp;
    private String message;
    private Type type;
    private Stack<EmbraceException> exceptionStack;
    private Map<String, Object> additionalInfo;

    /**
     * Restores a debug message from its JSON representation.
     *
     * @param jsonStr the JSON string of the message
     */
    DebugMessage(String jsonStr) {
        JSONObject json;
        try {
            // Malformed JSON falls back to an empty object, giving the current time, an empty
            // message, no type and no exceptions.
            json = new JSONObject(jsonStr);
        } catch (JSONException e){
            EmbraceLogger.logWarning("Failed to initialize DebugMessage from JSON string.");
            json = new JSONObject();
        }
        // A missing body yields defaults rather than failing.
        JSONObject infoJsonObject = json.optJSONObject("db");
        if (infoJsonObject == null) {
            infoJsonObject = new JSONObject();
        }

        timestamp = infoJsonObject.optLong("ts", System.currentTimeMillis()); //fail gracefully with a recent timestamp
        // optString yields an empty string, not null, when "m" is absent.
        message = infoJsonObject.optString("m");
        // An absent or unknown severity gives an empty or unmatched string and so a null type.
        type = getDebugMessageTypeForString(infoJsonObject.optString("sv"));

        exceptionStack = new Stack<>();
        JSONArray array = infoJsonObject.optJSONArray("ex");
        if (array != null) {
            for (int i = 0; i < array.length(); i++){
                // Each entry's JSON text is reparsed, so the objects getServerPayload writes under
                // "ex" round-trip.
                exceptionStack.add(new EmbraceException(array.optString(i)));
            }
        }

        additionalInfo = new HashMap<>();
        JSONObject additionalInfoJSON = infoJsonObject.optJSONObject("v");
        if(additionalInfoJSON != null) {
            for (Iterator<String> iter = additionalInfoJSON.keys(); iter.hasNext(); ) {
                String key = iter.next();
                Object object = additionalInfoJSON.opt(key);
                additionalInfo.put(key, object);
            }
        }

        additionalPayloads = new HashMap<>();
        //attempt to keep all additional payloads for further processing
        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
            String key = iter.next();
            JSONObject additionalPayload = json.optJSONObject(key);
            if(additionalPayload != null && !key.equals("db")){
                additionalPayloads.put(key, additionalPayload);
            }
        }
    }

    /**
     * Stamped with the current time; a null exception stack or info map is tolerated when the
     * payload is built.
     */
    DebugMessage(Type type, String message, Stack<EmbraceException> exceptionStack, Map<String, Object> additionalInfo) {
        this.timestamp = System.currentTimeMillis();
        this.message = message;
        this.type = type;
        this.exceptionStack = exceptionStack;
        this.additionalInfo = additionalInfo;
    }

    /**
     * Returns the timestamp of the message
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Adds a JSONObject to be sent with the message under the given key
     *
     * @param payload the payload to add
     * @param bodyKey the key to store the payload under
     */
    synchronized void addPayload(JSONObject payload, String bodyKey) {
        // A null key or body is logged and not stored.
        if(payload != null && bodyKey != null){
            additionalPayloads.put(bodyKey, payload);
        } else {
            EmbraceLogger.logWarning("can't add additional debug payload with a null key or body");
        }
    }

    /**
     * Builds the payload to send to the server, including user, device and app info
     */
    JSONObject getServerPayload() {
        JSONObject serverPayload = new JSONObject();
        // Each call re-adds fresh user, device and app info, replacing the previous entries.
        addPayload(User.getInstance().toJsonObject(), "u");
        addPayload(Device.getInstance().getDeviceInfoJsonObject(), "d");
        addPayload(Device.getInstance().getAppInfoJsonObject(), "a");

        try {
            JSONObject messagePayload = new JSONObject();
            messagePayload.put("m", message);
            messagePayload.put("ts", timestamp);
            messagePayload.put("sv", getStringForDebugMessageType(type));

            JSONArray array = new JSONArray();
            if (exceptionStack != null) {
                // Stack iteration runs from bottom to top, which fixes the order of the array.
                for (Iterator<EmbraceException> embExceptionIterator = exceptionStack.iterator(); embExceptionIterator.hasNext(); ) {
                    EmbraceException exception = embExceptionIterator.next();
                    array.put(exception.toJson());
                }
            }
            // Always present, as an empty array when there are no exceptions.
            messagePayload.put("ex", array);

            if (additionalInfo != null) {
                JSONObject additionalInfoJSON = new JSONObject(additionalInfo);
                messagePayload.put("v", additionalInfoJSON);
            }

            serverPayload.put("db", messagePayload);
            serverPayload.put("v", EmbraceApiConstants.MESSAGE_FORMAT_VERSION);
            // Written after the body, so an additional payload under "db" or "v" replaces them.
            for (String key : additionalPayloads.keySet()) {
                serverPayload.put(key, additionalPayloads.get(key));
            }

        } catch (JSONException e) {
            // Any JSON failure yields null instead of a partial payload.
            serverPayload = null;
        }

        return serverPayload;
    }

    private String getStringForDebugMessageType(Type messageType) {
        String messageTypeString = null;
        // A message restored without a known severity has no type, and sends none.
        if (messageType == null) {
            return null;
        }
        switch (messageType) {
            case DEBUG:
                messageTypeString = "debug";
                break;
            case WARNING:
                messageTypeString = "warning";
                break;
            case INFO:
                messageTypeString = "info";
                break;
            case ERROR:
                messageTypeString = "error";
                break;
		    default:
			    break;
        }
        return messageTypeString;
	}

    private Type getDebugMessageTypeForString(String messageType) {
        Type messageTypeEnum = null;
        // An empty string matches no case and returns null.
        switch (messageType) {
            case "debug":
                messageTypeEnum = Type.DEBUG;
                break;
            case "warning":
                messageTypeEnum = Type.WARNING;
                break;
            case "info":
                messageTypeEnum = Type.INFO;
                break;
            case "error":
                messageTypeEnum = Type.ERROR;
                break;
        }
        return messageTypeEnum;
    }
}
