package io.embrace.android.embracesdk;

import android.text.TextUtils;

import io.embrace.android.embracesdk.constants.EmbApiConstants;
import io.embrace.android.embracesdk.helpers.EmbUuid;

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
class EmbEvent implements Serializable {

    /**
     * Custom properties past this count are dropped. Which ones are kept follows the iteration
     * order of the caller's map.
     */
    private static final int MAX_PROPERTY_COUNT = 10;
    /**
     * Each key becomes a top-level key in serverPayload(). These are put after "v" and "et", so a
     * key named either replaces them.
     */
    private final Map<String, Object> additionalPayloads = new HashMap<>();
    private boolean late;
    private boolean screenshotTaken;
    private Map<String, Object> customProperties;
    private String name;
    private String storyId;
    private String sessionId;
    private Long timestamp;
    private Long duration;
    private String appState;
    private Long lateThreshold;

    enum EmbEventType {
        EmbEventTypeStart,
        EmbEventTypeLate,
        EmbEventTypeInterrupt,
        EmbEventTypeCrash,
        EmbEventTypeEnd,
        EmbEventTypeInfoLog,
        EmbEventTypeErrorLog
    }

    private EmbEventType type;

    //Creates an event from a JSON string in the format produced by serverPayload().
    EmbEvent(String jsonString) {
        JSONObject json;

        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            json = new JSONObject();
            EmbLogger.logWarning("Failed to initialize EmbEvent from JSON string.");
        }

        JSONObject eventBodyPayload = json.optJSONObject("et");
        if (eventBodyPayload == null) {
            eventBodyPayload = new JSONObject();
        }

        type = eventTypeForString(eventBodyPayload.optString("t", null));
        name = eventBodyPayload.optString("n", null);
        // isNull is true for a missing key as well as a JSON null. Either way the timestamp
        // becomes the current time.
        timestamp = eventBodyPayload.isNull("ts") ? Calendar.getInstance().getTimeInMillis() : eventBodyPayload.optLong("ts");
        // Defaults to 0 rather than null, so a re-serialized event always carries "du".
        duration = eventBodyPayload.optLong("du", 0);
        // The fallback state is read now, not when the event originally happened.
        appState = eventBodyPayload.optString("st",
                EmbApplicationStateManager.getManager().isInBackground() ? "inactive" : "active");
        // Stays null when absent, so toJsonObject() omits "th" again.
        lateThreshold = eventBodyPayload.isNull("th") ? null : eventBodyPayload.optLong("th");
        screenshotTaken = eventBodyPayload.optBoolean("sc");

        // Log events keep the story id under "li", all other types (including a null type) under
        // "id". This must mirror toJsonObject().
        if (type != EmbEventType.EmbEventTypeErrorLog && type != EmbEventType.EmbEventTypeInfoLog) {
            storyId = eventBodyPayload.optString("id", null);
        } else {
            storyId = eventBodyPayload.optString("li", null);
        }
        // Written by sessionIdPayload(), so an event without a session comes back with "" rather
        // than null.
        sessionId = eventBodyPayload.optString("si", null);

        JSONObject customPropertiesJsonObject = eventBodyPayload.optJSONObject("pr");
        // Properties read back here skip the type filter and the count limit that apply in the
        // other constructors.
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
            // "v" holds a number, so optJSONObject returns null for it and it is not kept. Only
            // object-valued keys other than "et" survive.
            if (additionalPayload != null && !key.equals("et")) {
                additionalPayloads.put(key, additionalPayload);
            }
        }
    }

    EmbEvent(EmbEventType type, String name) {
        // Each event built this way starts a new story with a fresh id.
        this(type, name, EmbUuid.getEmbUuid(UUID.randomUUID().toString()), null);
    }

    EmbEvent(EmbEventType type, String name, Map properties) {
        this(type, name, EmbUuid.getEmbUuid(UUID.randomUUID().toString()), properties);
    }

    /**
     * Reuses an existing story id so this event joins that story.
     */
    EmbEvent(EmbEventType type, String name, String storyId) {
        this(type, name, storyId, null);
    }

    private EmbEvent(EmbEventType type, String name, String storyId, Map properties) {
        this.storyId = storyId;
        this.name = name;
        this.type = type;
        this.late = false;
        this.screenshotTaken = false;
        timestamp = Calendar.getInstance().getTimeInMillis();
        appState = EmbApplicationStateManager.getManager().isInBackground() ? "inactive" : "active";
        // A null map becomes an empty map, so "pr" is always written.
        customProperties = (properties != null) ? getPropertiesMap(properties) : new HashMap<String, Object>();
    }

    /**
     * Copies only entries with a non-null, non-empty key and an allowed value type. Once 10
     * entries are kept, each further entry is logged and skipped.
     */
    private Map<String, Object> getPropertiesMap(Map<String, Object> properties) {
        Map<String, Object> resultMap = new HashMap<>();
        for (String key : properties.keySet()) {
            if (key != null) {
                if (isInstanceTypeAllowed(properties.get(key))) {
                    if (!addProperty(key, properties.get(key), resultMap)) {
                        EmbLogger.logError(String.format("Event config must have at most 10 values. Object %s with key %s won't be added.", properties.get(key), key));
                    }
                }
            } else {
                EmbLogger.logError("Property key must not be null");
            }
        }
        return resultMap;
    }

    private boolean isInstanceTypeAllowed(Object value) {
        if (value != null && (
                value instanceof String || value instanceof Long || value instanceof Integer
                        || value instanceof Float || value instanceof Double || value instanceof Boolean)) {
            return true;
        } else {
            EmbLogger.logError("Property value must be either String, Long, Integer, Float, Double or Boolean.");
            return false;
        }
    }

    private boolean addProperty(String key, Object value, Map<String, Object> resultMap) {
        // The size check comes before put. With 10 entries stored, the 11th key is refused.
        if (!TextUtils.isEmpty(key) && value != null && resultMap.size() < MAX_PROPERTY_COUNT) {
            resultMap.put(key, value);
            return true;
        }
        return false;
    }

    /**
     * Duration is timestamp minus startTime. For example, timestamp 5000 and startTime 3200 give
     * 1800. startTime must not be null, because unboxing it throws.
     */
    void updateWithStartTime(Long startTime) {
        if (timestamp == null) {
            EmbLogger.logWarning("can't set duration for event without timestamp");
        } else {
            duration = timestamp - startTime;
        }
    }

    //Adds a JSON object that is sent alongside the event body under the given key.
    void addPayload(JSONObject payload, String bodyKey) {
        if (payload != null && bodyKey != null) {
            additionalPayloads.put(bodyKey, payload);
        } else {
            EmbLogger.logWarning("can't add additional event payload with a null key or body");
        }
    }

    //Method used to represent instance variables in JSON format.
    private JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            String typeString = stringForEventType(type);
            if (typeString != null) {
                jsonObject.put("t", typeString);
            }
            // Always present. It is "" when there is no session id.
            jsonObject.put("si", sessionIdPayload());
            jsonObject.put("sc", screenshotTaken);
            if (storyId != null) {
                if (type != EmbEventType.EmbEventTypeErrorLog && type != EmbEventType.EmbEventTypeInfoLog) {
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
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("v", EmbApiConstants.EmbMessageFormatVersion);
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
     * The list holds at most one id, so the result is either sessionId or "".
     */
    private String sessionIdPayload() {
        List<String> sessionIds = new ArrayList<>();
        if (!TextUtils.isEmpty(sessionId)) {
            sessionIds.add(sessionId);
        }

        return TextUtils.join(",", sessionIds);
    }

    /**
     * Only call this on an event with a type, because switching on a null enum throws.
     */
    String getTypeAbbreviation() {
        switch (type) {
            case EmbEventTypeStart:
                return "s";
            case EmbEventTypeLate:
                return "l";
            case EmbEventTypeEnd:
                return "e";
            case EmbEventTypeInterrupt:
                return "i";
            case EmbEventTypeCrash:
                return "c";
            case EmbEventTypeInfoLog:
                return "il";
            case EmbEventTypeErrorLog:
                return "el";
            default:
                return null;
        }
    }

    /**
     * These strings must stay in step with eventTypeForString().
     */
    private String stringForEventType(EmbEventType eventType) {
        switch (eventType) {
            case EmbEventTypeStart:
                return "start";
            case EmbEventTypeLate:
                return "late";
            case EmbEventTypeEnd:
                return "end";
            case EmbEventTypeInterrupt:
                return "interrupt";
            case EmbEventTypeCrash:
                return "crash";
            case EmbEventTypeInfoLog:
                return "info";
            case EmbEventTypeErrorLog:
                return "error";
            default:
                return null;
        }
    }

    /**
     * Unknown strings also map to null.
     */
    private EmbEventType eventTypeForString(String stringName) {
        //A missing type string maps to no type.
        if (stringName == null) {
            return null;
        }
        switch (stringName) {
            case "start":
                return EmbEventType.EmbEventTypeStart;
            case "late":
                return EmbEventType.EmbEventTypeLate;
            case "interrupt":
                return EmbEventType.EmbEventTypeInterrupt;
            case "crash":
                return EmbEventType.EmbEventTypeCrash;
            case "end":
                return EmbEventType.EmbEventTypeEnd;
            case "info":
                return EmbEventType.EmbEventTypeInfoLog;
            case "error":
                return EmbEventType.EmbEventTypeErrorLog;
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

    EmbEventType getType() {
        return type;
    }

    Long getTimestamp() {
        return timestamp;
    }

    /**
     * Not written by toJsonObject(), so it is lost when the event is serialized and parsed back.
     */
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
}
