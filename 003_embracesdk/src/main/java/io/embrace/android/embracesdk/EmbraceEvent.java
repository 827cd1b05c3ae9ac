/*
 * Holds one event's type, name, story and session ids, timing, app state and custom properties,
 * and writes it in the server format from serverPayload. That format is an object {"v": version,
 * "et": body, ...extra top-level objects}, and the string constructor reads the same shape back.
 * Events built in code get their timestamp and "active"/"inactive" state at construction, both
 * read from ApplicationStateManager. Events parsed from JSON fall back to the current time and
 * state only when those fields are absent.
 */
package io.embrace.android.embracesdk;

import android.text.TextUtils;

import io.embrace.android.embracesdk.constants.EmbraceApiConstants;
import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;
import io.embrace.android.embracesdk.helpers.Uuid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representation of a single event.
 */
class EmbraceEvent implements Serializable {

    /**
     * Caps entries accepted by getPropertiesMap: with 12 valid properties supplied, 10 are kept
     * and 2 are logged as errors.
     */
    private static final int MAX_PROPERTY_COUNT = 10;
    /**
     * Written after "v" and "et" in serverPayload, so an entry under either of those keys replaces
     * that value.
     */
    private final Map<String, Object> additionalPayloads = new HashMap<>();
    private boolean late;
    private boolean screenshotTaken;
    private Map<String, Object> customProperties;
    private String name;
    private String storyId;
    private String sessionId;
    /**
     * Epoch milliseconds taken from Calendar when the event is created.
     */
    private Long timestamp;
    /**
     * Null for events built in code until updateWithStartTime runs, and null values are left out
     * of the body.
     */
    private Long duration;
    private String appState;
    private Long lateThreshold;

    /**
     * The three log types store the story id under "li" instead of "id", both when writing and
     * when parsing.
     */
    enum Type {
        START,
        LATE,
        INTERRUPT,
        CRASH,
        END,
        INFO_LOG,
        ERROR_LOG,
        WARNING_LOG
    }

    private Type type;

    //Creates an event from a JSON string in the format produced by serverPayload().
    EmbraceEvent(String jsonString) {
        JSONObject json;

        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            json = new JSONObject();
            EmbraceLogger.logWarning("Failed to initialize EmbraceEvent from JSON string.");
        }

        JSONObject eventBodyPayload = json.optJSONObject("et");
        if (eventBodyPayload == null) {
            eventBodyPayload = new JSONObject();
        }

        // A missing or unrecognised "t" leaves the type null, which later also drops "t" from the
        // output.
        type = eventTypeForString(eventBodyPayload.optString("t", null));
        name = eventBodyPayload.optString("n", null);
        // isNull is true for both a missing key and an explicit JSON null, and either case falls
        // back to the current time.
        timestamp = eventBodyPayload.isNull("ts") ? Calendar.getInstance().getTimeInMillis() : eventBodyPayload.optLong("ts");
        // Defaults to 0 here, so parsed events always carry "du", unlike events built by the other
        // constructors.
        duration = eventBodyPayload.optLong("du", 0);
        // The fallback reads the app's state at parse time, not at the time the event happened.
        appState = eventBodyPayload.optString("st",
                ApplicationStateManager.getManager().isInBackground() ? "inactive" : "active");
        // Keeping null for a missing "th" means a re-serialized event still omits it.
        lateThreshold = eventBodyPayload.isNull("th") ? null : eventBodyPayload.optLong("th");
        screenshotTaken = eventBodyPayload.optBoolean("sc");

        // This key choice must match the one in toJsonObject, or log events lose their id on a
        // round trip.
        if (type != Type.ERROR_LOG && type != Type.INFO_LOG && type != Type.WARNING_LOG) {
            storyId = eventBodyPayload.optString("id", null);
        } else {
            storyId = eventBodyPayload.optString("li", null);
        }
        sessionId = eventBodyPayload.optString("si", null);

        JSONObject customPropertiesJsonObject = eventBodyPayload.optJSONObject("pr");
        // Copied as-is, without the type and count checks of getPropertiesMap, so a parsed event
        // can hold more than 10 properties or nested JSON values.
        customProperties = new HashMap<>();
        if (customPropertiesJsonObject != null) {
            for (Iterator<String> iter = customPropertiesJsonObject.keys(); iter.hasNext(); ) {
                String key = iter.next();
                customProperties.put(key, customPropertiesJsonObject.opt(key));
            }
        }

        //Keep every other top-level JSON object as an additional payload.
        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
            String key = iter.next();
            JSONObject additionalPayload = json.optJSONObject(key);
            if (additionalPayload != null && !key.equals("et")) {
                additionalPayloads.put(key, additionalPayload);
            }
        }
    }

    /**
     * Events without a given story id get a fresh random UUID passed through Uuid.getEmbUuid.
     */
    EmbraceEvent(Type type, String name) {
        this(type, name, Uuid.getEmbUuid(UUID.randomUUID().toString()), null);
    }

    EmbraceEvent(Type type, String name, Map properties) {
        this(type, name, Uuid.getEmbUuid(UUID.randomUUID().toString()), properties);
    }

    EmbraceEvent(Type type, String name, String storyId) {
        this(type, name, storyId, null);
    }

    /**
     * sessionId, duration and lateThreshold start null, and the late and screenshot flags start
     * false.
     */
    private EmbraceEvent(Type type, String name, String storyId, Map properties) {
        this.storyId = storyId;
        this.name = name;
        this.type = type;
        this.late = false;
        this.screenshotTaken = false;
        timestamp = Calendar.getInstance().getTimeInMillis();
        appState = ApplicationStateManager.getManager().isInBackground() ? "inactive" : "active";
        customProperties = (properties != null) ? getPropertiesMap(properties) : new HashMap<String, Object>();
    }

    /**
     * Builds a filtered copy: null keys and values of other types are logged and skipped, and
     * entries past the cap are refused. Which 10 survive depends on the source map's iteration
     * order.
     */
    private Map<String, Object> getPropertiesMap(Map<String, Object> properties) {
        Map<String, Object> resultMap = new HashMap<>();
        for (String key : properties.keySet()) {
            if (key != null) {
                if (isInstanceTypeAllowed(properties.get(key))) {
                    if (!addProperty(key, properties.get(key), resultMap)) {
                        EmbraceLogger.logError(String.format("Event config must have at most 10 values. Object %s with key %s won't be added.", properties.get(key), key));
                    }
                }
            } else {
                EmbraceLogger.logError("Property key must not be null");
            }
        }
        return resultMap;
    }

    /**
     * Null is refused and logged like any other type outside the six listed.
     */
    private boolean isInstanceTypeAllowed(Object value) {
        if (value != null && (
                value instanceof String || value instanceof Long || value instanceof Integer
                        || value instanceof Float || value instanceof Double || value instanceof Boolean)) {
            return true;
        } else {
            EmbraceLogger.logError("Property value must be either String, Long, Integer, Float, Double or Boolean.");
            return false;
        }
    }

    private boolean addProperty(String key, Object value, Map<String, Object> resultMap) {
        // Also refuses an empty key, and relies on resultMap only growing through this method.
        if (!TextUtils.isEmpty(key) && value != null && resultMap.size() < MAX_PROPERTY_COUNT) {
            resultMap.put(key, value);
            return true;
        }
        return false;
    }

    /**
     * Stores the time from startTime to this event, e.g. timestamp 5000 and startTime 3200 give a
     * duration of 1800.
     */
    void updateWithStartTime(Long startTime) {
        if (timestamp == null) {
            EmbraceLogger.logWarning("can't set duration for event without timestamp");
        } else {
            duration = timestamp - startTime;
        }
    }

    //Adds a JSON object that is sent alongside the event body under the given key.
    void addPayload(JSONObject payload, String bodyKey) {
        if (payload != null && bodyKey != null) {
            additionalPayloads.put(bodyKey, payload);
        } else {
            EmbraceLogger.logWarning("can't add additional event payload with a null key or body");
        }
    }

    //Method used to represent instance variables in JSON format.
    private JSONObject toJsonObject() {
        // "si" and "sc" are always written, while the other keys appear only when their field is
        // non-null.
        JSONObject jsonObject = new JSONObject();
        try {
            String typeString = stringForEventType(type);
            if (typeString != null) {
                jsonObject.put("t", typeString);
            }
            jsonObject.put("si", sessionIdPayload());
            jsonObject.put("sc", screenshotTaken);
            if (storyId != null) {
                if (type != Type.ERROR_LOG && type != Type.INFO_LOG && type != Type.WARNING_LOG) {
                    jsonObject.put("id", storyId);
                } else {
                    jsonObject.put("li", storyId);
                }
            }
            if (name != null) {
                jsonObject.put("n", name);
            }
            if (timestamp != null) {
                jsonObject.put("ts", timestamp);
            }
            if (duration != null) {
                jsonObject.put("du", duration);
            }
            if (appState != null) {
                jsonObject.put("st", appState);
            }
            if (lateThreshold != null) {
                jsonObject.put("th", lateThreshold);
            }
            if (customProperties != null) {
                jsonObject.put("pr", new JSONObject(customProperties));
            }
            return jsonObject;
        } catch (JSONException e) {
            return null;
        }
    }

    //Expose the payload used for server API.
    JSONObject serverPayload() {
        // The output can be read back by the string constructor: "et" becomes the body and every
        // other object key becomes an additional payload again.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("v", EmbraceApiConstants.MESSAGE_FORMAT_VERSION);
            jsonObject.put("et", toJsonObject());
            //Iterate through the list of payload values and add them to the main json object.
            for (String key : additionalPayloads.keySet()) {
                jsonObject.put(key, additionalPayloads.get(key));
            }
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }

    /**
     * Yields either the single session id or an empty string; the string constructor reads "si"
     * back as one value.
     */
    private String sessionIdPayload() {
        List<String> sessionIds = new ArrayList<>();
        if (!TextUtils.isEmpty(sessionId)) {
            sessionIds.add(sessionId);
        }

        return TextUtils.join(",", sessionIds);
    }

    /**
     * An event without a type has no abbreviation.
     */
    String getTypeAbbreviation() {
        if (type == null) {
            return null;
        }
        // Short codes distinct from the wire strings, e.g. ERROR_LOG gives "el" here but "error"
        // from stringForEventType.
        switch (type) {
            case START:
                return "s";
            case LATE:
                return "l";
            case END:
                return "e";
            case INTERRUPT:
                return "i";
            case CRASH:
                return "c";
            case INFO_LOG:
                return "il";
            case ERROR_LOG:
                return "el";
            case WARNING_LOG:
                return "wl";
            default:
                return null;
        }
    }

    /**
     * These strings must stay in step with eventTypeForString(). No type maps to null.
     */
    static String stringForEventType(Type eventType) {
        if (eventType == null) {
            return null;
        }
        // Example round trip: INFO_LOG is written as "info", and eventTypeForString turns "info"
        // back into INFO_LOG.
        switch (eventType) {
            case START:
                return "start";
            case LATE:
                return "late";
            case END:
                return "end";
            case INTERRUPT:
                return "interrupt";
            case CRASH:
                return "crash";
            case INFO_LOG:
                return "info";
            case ERROR_LOG:
                return "error";
            case WARNING_LOG:
                return "warning";
            default:
                return null;
        }
    }

    private Type eventTypeForString(String stringName) {
        //A missing type string maps to no type.
        if (stringName == null) {
            return null;
        }
        // Matching is case-sensitive, so a string such as "Start" yields a null type.
        switch (stringName) {
            case "start":
                return Type.START;
            case "late":
                return Type.LATE;
            case "interrupt":
                return Type.INTERRUPT;
            case "crash":
                return Type.CRASH;
            case "end":
                return Type.END;
            case "info":
                return Type.INFO_LOG;
            case "error":
                return Type.ERROR_LOG;
            case "warning":
                return Type.WARNING_LOG;
            default:
                return null;
        }
    }

    void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    String getStoryId() {
        return storyId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    String getName() {
        return name;
    }

    Type getType() {
        return type;
    }

    Long getTimestamp() {
        return timestamp;
    }

    boolean isLate() {
        return late;
    }

    void setLate(boolean late) {
        this.late = late;
    }

    void setLateThreshold(Long lateThreshold) {
        this.lateThreshold = lateThreshold;
    }

    void setScreenshotTaken(boolean screenshotTaken) {
        this.screenshotTaken = screenshotTaken;
    }

    /**
     * Validate the name and identifier supplied for a custom event.
     *
     * @param name all events must have a name
     * @param identifier events may have an optional identifier
     * @return true if the name and identifier are valid
     */
    static boolean validateEventName(String name, String identifier) {
        // Null and "" are both rejected.
        if (TextUtils.isEmpty(name)) {
            EmbraceLogger.logWarning("Event name must not be blank");
            return false;
        }
        // Internal names such as "_startup" are the SDK's own and pass.
        if (name.startsWith("_") && !name.equals(EmbracePrivateConstants.STARTUP_EVENT_NAME)) {
            EmbraceLogger.logWarning("Event name must not begin with an underscore");
            return false;
        }
        // The delimiter character is refused in names and, below, in identifiers.
        if (name.contains(EmbracePrivateConstants.EVENT_INTERNAL_NAME_DELIMITER)) {
            EmbraceLogger.logWarning(String.format("Event name must not contain the %s character", EmbracePrivateConstants.EVENT_INTERNAL_NAME_DELIMITER));
            return false;
        }

        // The identifier is optional, so null or "" passes once the name is valid.
        if (TextUtils.isEmpty(identifier)) {
            return true;
        }

        // Unlike names, identifiers get no exception to the underscore rule.
        if (identifier.startsWith("_")) {
            EmbraceLogger.logWarning("Event identifier must not begin with an underscore");
            return false;
        }
        if (identifier.contains(EmbracePrivateConstants.EVENT_INTERNAL_NAME_DELIMITER)) {
            EmbraceLogger.logWarning(String.format("Event identifier must not contain the %s character", EmbracePrivateConstants.EVENT_INTERNAL_NAME_DELIMITER));
            return false;
        }

        return true;
    }
}
