package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.constants.EmbApiConstants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple debug message class that will be sent to the server to help figure out problems,
 * carrying a message, a severity level, an optional exception stack and additional info
 * around a particular piece of code.
 */
class EmbDebugMessage implements Timestamped, Serializable {

    /**
     * The time at which this EmbDebugMessage was created, in milliseconds.
     */
    private long timestamp;

    /**
     * The actual text message of this debug message.
     */
    private String message;

    /**
     * The severity level of this {@link EmbDebugMessage}.
     */
    private EmbDebugMessageType embDebugMessageType;

    /**
     * The exceptions attached to this message, if any.
     */
    private Stack<EmbException> exceptionStack;

    /**
     * Additional key-value information attached to this message.
     */
    private Map<String, Object> additionalInfo;

    /**
     * Additional JSON payloads sent alongside the message, keyed by their property name.
     */
    private Map<String, JSONObject> additionalPayloads = new HashMap<>();

    /**
     * Debug levels. The level names sent to the server are lower case: 'debug', 'info', 'warning', 'error'.
     */
    enum EmbDebugMessageType {
        DEBUG,

        ERROR,

        WARNING,

        INFO
    }

    /**
     * Generates the {@link EmbDebugMessage} object from a stored debug message json body.
     *
     * @param messageString A JSON String that contains the debug message.
     */
    EmbDebugMessage(String messageString) {
        // Creates empty JSONObject on error to avoid 'data' being null.
        JSONObject jsondata;
        // A malformed string becomes an empty object, so every field below falls back to its
        // default instead of failing.
        try {
            jsondata = new JSONObject(messageString);
        } catch (JSONException e) {
            EmbLogger.logWarning("Failed to initialize EmbDebugMessage from JSON string.");
            jsondata = new JSONObject();
        }

        // debug message detail
        JSONObject messagejsondata = jsondata.optJSONObject("db");
        if (messagejsondata == null) {
            messagejsondata = new JSONObject();
        }
        // A stored message without "ts" is stamped with the parse time, not its original creation
        // time.
        timestamp = messagejsondata.optLong("ts", System.currentTimeMillis());
        message = messagejsondata.optString("m");
        // A missing or unrecognised severity leaves the type null.
        embDebugMessageType = getDebugMessageTypeForString(messagejsondata.optString("sv"));
        exceptionStack = new Stack<>();
        JSONArray exceptions = messagejsondata.optJSONArray("ex");
        if (exceptions != null) {
            for (int i = 0; i < exceptions.length(); i++) {
                exceptionStack.add(new EmbException(exceptions.optString(i)));
            }
        }
        additionalInfo = new HashMap<>();
        JSONObject additionalInfoJSON = messagejsondata.optJSONObject("v");
        if (additionalInfoJSON != null) {
            Iterator<String> iter = additionalInfoJSON.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Values are kept as their raw JSON types; they are not converted to strings.
                additionalInfo.put(key, additionalInfoJSON.opt(key));
            }
        }

        // every other top-level object is kept as an additional payload
        additionalPayloads = new HashMap<>();
        // Only top-level keys holding JSON objects are kept. The numeric top-level "v" format
        // version and other non-object values are dropped here.
        Iterator<String> iter = jsondata.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            JSONObject additionalObject = jsondata.optJSONObject(key);
            if (additionalObject != null) {
                // debug property must not be in the additional payloads
                if (!key.equals("db")) {
                    additionalPayloads.put(key, additionalObject);
                }
            }
        }
    }

    /**
     * Creates a new {@link EmbDebugMessage} timestamped with the current time.
     *
     * @param embDebugMessageType The message's severity level.
     * @param message             The actual message the user wants to store.
     * @param exceptionStack      The message's exception stack object, if it exists at all.
     * @param additionalInfo      Any mapped information attached to this message.
     */
    EmbDebugMessage(EmbDebugMessageType embDebugMessageType, String message, Stack<EmbException> exceptionStack, Map<String, Object> additionalInfo) {
        timestamp = System.currentTimeMillis();
        this.message = message;
        this.embDebugMessageType = embDebugMessageType;
        // exceptionStack and additionalInfo may be null; getServerPayload skips them when null.
        this.exceptionStack = exceptionStack;
        this.additionalInfo = additionalInfo;
    }

    /**
     * Public getter for the Java millisecond timestamp of when this message was originally created.
     *
     * @return the long timestamp from this object.
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Adds an additional json payload which is sent alongside the message under the given key.
     * An existing payload with the same key is replaced; a null payload or key is ignored
     * with a warning.
     *
     * @param payload the actual JSON payload or "body"
     * @param key     the payload's property name.
     */
    synchronized void addPayload(JSONObject payload, String key) {
        // Synchronized because getServerPayload also writes to this map. A null key or body is
        // rejected with a warning instead of being stored.
        if (payload == null || key == null) {
            EmbLogger.logWarning("can't add additional debug payload with a null key or body");
            return;
        }
        additionalPayloads.put(key, payload);
    }

    /**
     * Forms the server formatted JSON for this message. The top-level keys are:
     * <ol>
     *     <li>db: debug message - the message itself</li>
     *     <li>v: the message format version</li>
     *     <li>u: user</li>
     *     <li>d: device info</li>
     *     <li>a: app info</li>
     * </ol>
     * plus any other additional payloads.
     *
     * @return The fully formed JSONObject for the server, or null on a JSON error.
     */
    JSONObject getServerPayload() {
        JSONObject payload = new JSONObject();

        // User, device and app info are stored in additionalPayloads, so each call replaces them
        // with current values. A null info object is skipped with a warning.
        addPayload(EmbUser.getInstance().toJsonObject(), "u");
        addPayload(EmbDevice.getInstance().getDeviceInfoJsonObject(), "d");
        addPayload(EmbDevice.getInstance().getAppInfoJsonObject(), "a");

        try {
            JSONObject messageJSON = new JSONObject();
            messageJSON.put("m", message);
            messageJSON.put("ts", timestamp);
            messageJSON.put("sv", getStringForDebugMessageType(embDebugMessageType));

            JSONArray exceptionArray = new JSONArray();
            Iterator<EmbException> embExceptionIterator;
            if (exceptionStack != null) {
                embExceptionIterator = exceptionStack.iterator();
                while (embExceptionIterator.hasNext()) {
                    exceptionArray.put(embExceptionIterator.next().toJson());
                }
            }
            // "ex" is always written, as an empty array when there are no exceptions.
            messageJSON.put("ex", exceptionArray);

            if (additionalInfo != null) {
                messageJSON.put("v", new JSONObject(additionalInfo));
            }

            payload.put("db", messageJSON);
            // The top-level "v" is the format version. It is unrelated to the "v" additional-info
            // object inside "db".
            payload.put("v", EmbApiConstants.EmbMessageFormatVersion);

            // additional payloads are put last and override any key set above
            for (String key : additionalPayloads.keySet()) {
                payload.put(key, additionalPayloads.get(key));
            }
        } catch (JSONException e) {
            // Any JSON error discards the whole payload and returns null.
            payload = null;
        }
        return payload;
    }

    /**
     * Maps an {@link EmbDebugMessageType} to the level string sent to the server.
     *
     * @param messageType the level that we need to return a string mapping to.
     * @return the level string, or null if there is no mapping.
     */
    private String getStringForDebugMessageType(EmbDebugMessageType messageType) {
        // The strings must match those accepted by getDebugMessageTypeForString, so that a stored
        // message reads back with the same level.
        String result = null;
        if (messageType == null) {
            return null;
        }
        switch (messageType) {
            case DEBUG:
                result = "debug";
                break;
            case WARNING:
                result = "warning";
                break;
            case INFO:
                result = "info";
                break;
            case ERROR:
                result = "error";
                break;
        }
        return result;
    }

    /**
     * Changes a stored string into a DebugMessageType.
     *
     * @param messageType The String representation of a {@link EmbDebugMessageType}
     * @return A {@link EmbDebugMessageType} that corresponds to the String parameter.
     */
    private EmbDebugMessageType getDebugMessageTypeForString(String messageType) {
        EmbDebugMessageType type = null;
        // Matching is case sensitive; any string other than the four lower-case names returns
        // null.
        switch (messageType) {
            case "debug":
                type = EmbDebugMessageType.DEBUG;
                break;
            case "warning":
                type = EmbDebugMessageType.WARNING;
                break;
            case "info":
                type = EmbDebugMessageType.INFO;
                break;
            case "error":
                type = EmbDebugMessageType.ERROR;
                break;
        }
        return type;
    }
}
