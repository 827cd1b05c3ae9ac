package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.constants.EmbraceApiConstants;
import io.embrace.android.embracesdk.helpers.Uuid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @exclude
 */
public class Session {

    // Potential types of sessions we can send along
    private static final String EMB_SESSION_TYPE_START = "st";
    private static final String EMB_SESSION_TYPE_END = "en";

    // Keys for locally cached data
    private static final String KEY_CACHED_APP_DATA = "cached_app_data";
    private static final String KEY_CACHED_DEVICE_DATA = "cached_device_data";
    private static final String KEY_CACHED_PERFORMANCE_DATA = "cached_performance_data";
    private static final String KEY_CACHED_BREADCRUMB_DATA = "cached_breadcrumb_data";
    private static final String KEY_CACHED_USER_DATA = "cached_user_data";

    private static final String KEY_ADDITIONAL_PAYLOADS = "additional_payloads";

    /** Timestamp of start of session (milliseconds since 1970) */
    private Date startTime;
    private Date endTime;
    private Integer number;
    private String sessionId;

    private boolean receivedTermination;
    private boolean coldStart;
    private JSONObject cachedAppData;
    private JSONObject cachedDeviceData;
    private JSONObject cachedPerformanceData;
    private JSONObject cachedBreadcrumbData;
    private JSONObject cachedUserData;

    // this session ended cleanly and requires no crash recovery
    private boolean endedCleanly;
    private float startingBatteryLevel;

    /** Timestamp of last heartbeat (milliseconds since 1970) */
    private Date lastHeartbeatTime;
    private Date terminationTime;

    private String lastApplicationState;

    /** List of story ids associated with session */
    private List<String> storyIds;

    // List of additional payloads to send with this session
    private Map<String, JSONObject> additionalPayloads;

    private List<String> infoLogIds;
    private List<String> errorLogIds;
    private List<String> warningLogIds;

    /**
     * Initializes a session with default values.
     */
    Session(Integer number) {
        // A new session always gets a fresh id and the current time. Serialized sessions use the
        // string constructor instead.
        sessionId = Uuid.getEmbUuid(UUID.randomUUID().toString());
        startTime = Calendar.getInstance().getTime();
        this.number = number;
        storyIds = new ArrayList<String>();
        lastApplicationState =
          ApplicationStateManager.getManager().isInBackground() ? "inactive" : "active";
        startingBatteryLevel  = PowerManager.getManager().getBatteryLevel();
        additionalPayloads = new HashMap<String, JSONObject>();
        infoLogIds = new ArrayList<String>();
        errorLogIds = new ArrayList<String>();
        warningLogIds = new ArrayList<String>();

    }

    /**
     * Deseralizes a JSON string of session attributes.
     * @param jsonStr The stringified version of the session object.
     */
    Session(String jsonStr) {
        JSONObject json;

        try {
            // Unparseable input falls back to an empty object, so every field takes the defaults
            // below. This includes a new id and the current time as start.
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            EmbraceLogger.logWarning("Failed to initialize Session from JSON string.");
            json = new JSONObject();
        }

        sessionId = json.optString("id", Uuid.getEmbUuid(UUID.randomUUID().toString()));
        startTime = new Date(json.optLong("st", Calendar.getInstance().getTime().getTime()));
        // isNull is true for both an absent key and a JSON null, so a missing end time stays null.
        endTime = json.isNull("et") ? null : new Date(json.optLong("et"));
        number = json.optInt("sn", 0);
        receivedTermination = json.optBoolean("tr", false);

        coldStart = json.optBoolean("cs", false);
        cachedAppData = json.optJSONObject(KEY_CACHED_APP_DATA);
        cachedDeviceData = json.optJSONObject(KEY_CACHED_DEVICE_DATA);
        cachedPerformanceData = json.optJSONObject(KEY_CACHED_PERFORMANCE_DATA);
        cachedBreadcrumbData = json.optJSONObject(KEY_CACHED_BREADCRUMB_DATA);
        cachedUserData = json.optJSONObject(KEY_CACHED_USER_DATA);

        endedCleanly = json.optBoolean("ce", false);
        // Deserialized battery level defaults to 0 when absent, unlike a new session, which reads
        // the current level.
        startingBatteryLevel = (float)json.optDouble("ba", 0);

        lastHeartbeatTime = json.isNull("ht") ? null : new Date(json.optLong("ht"));
        terminationTime = json.isNull("tt") ? null : new Date(json.optLong("tt"));

        String defaultApplicationState = ApplicationStateManager.getManager().isInBackground() ? "inactive" : "active";
        lastApplicationState = json.optString("ls", defaultApplicationState);

        // Missing arrays give empty lists, so later adds never see null.
        storyIds = parseJsonStringArray(json.optJSONArray("ss"));

        this.additionalPayloads = new HashMap<String, JSONObject>();
        JSONObject additionalPayloads = json.optJSONObject(KEY_ADDITIONAL_PAYLOADS);
        if (additionalPayloads != null) {
            Iterator<String> iter = additionalPayloads.keys();

            while (iter.hasNext()) {
                String key = iter.next();
                // Entries that aren't JSON objects are dropped silently.
                JSONObject additionalPayload = additionalPayloads.optJSONObject(key);
                if (additionalPayload != null) {
                    this.additionalPayloads.put(key, additionalPayload);
                }
            }
        }

        infoLogIds = parseJsonStringArray(json.optJSONArray("il"));
        errorLogIds = parseJsonStringArray(json.optJSONArray("el"));
        warningLogIds = parseJsonStringArray(json.optJSONArray("wl"));

    }

    /**
     * Indicates that the session ends. If markEndTime is set and the endTime hasn't been set yet,
     * it is set to the current time and the session is marked as cleanly ended; a crashed session
     * keeps neither.
     */
    void endSession(boolean markEndTime) {
        // Only the first call records the end time. Later calls leave both the time and the
        // clean-end flag unchanged.
        if (markEndTime && this.endTime == null) {
            this.endTime = Calendar.getInstance().getTime();
            this.endedCleanly = true;
        }
    }

    /**
     * Logs then the last heartbeat time as per the current system clock.
     */
    void recordHeartbeat() {
        lastHeartbeatTime = Calendar.getInstance().getTime();

        // Update application state
        lastApplicationState = ApplicationStateManager.getManager().isInBackground()
                ? "inactive"
                : "active";
    }

    /**
     * Synchronizes the last application state as per the current application state.
     */
    synchronized void recordStateChange() {
        lastApplicationState = ApplicationStateManager.getManager().isInBackground()
                ? "inactive"
                : "active";
    }

    /**
     * Synchronizes and adds a storyId.
     */
    synchronized void addStoryId(String storyId) {
        storyIds.add(storyId);
    }

    /**
     * Adds the id of a log to the list of its type.
     */
    synchronized void addMessageId(String messageId, EmbraceEvent.Type type) {
        if (type == EmbraceEvent.Type.INFO_LOG) {
            addInfoLogId(messageId);
        } else if (type == EmbraceEvent.Type.ERROR_LOG) {
            addErrorLogId(messageId);
        } else if (type == EmbraceEvent.Type.WARNING_LOG) {
            warningLogIds.add(messageId);
        }
    }

    /**
     * Adds a info log id to the session log.
     */
    synchronized void addInfoLogId(String messageId) {
        infoLogIds.add(messageId);
    }

    /**
     * Adds a error log id to the session log.
     */
    synchronized void addErrorLogId(String messageId) {
        errorLogIds.add(messageId);
    }

    /**
     * Synchronizes and adds a payload.
     * @param payload The body to add.
     * @param bodyKey The key in which to be associated with the body.
     */
    synchronized void addPayload(JSONObject payload, String bodyKey) {
        // Null keys or bodies are ignored with a warning. A repeated key replaces the earlier
        // payload.
        if (payload == null || bodyKey == null) {
            EmbraceLogger.logWarning("can't add additional event payload with a null key or body");
        } else {
            additionalPayloads.put(bodyKey, payload);
        }
    }

    /**
     * Builds the session fields sent to the server.
     */
    private synchronized JSONObject toServerPayloadJson() {
        // Fields that are null are left out, and the string constructor fills their defaults back
        // in on read.
        JSONObject jsonObject = new JSONObject();

        try {
            if (sessionId != null) {
                jsonObject.put("id", sessionId);
            }

            if (startTime != null) {
                jsonObject.put("st", startTime.getTime());
            }

            if (endTime != null) {
                jsonObject.put("et", endTime.getTime());
            }

            if (number != null) {
                jsonObject.put("sn", number);
            }

            if (lastHeartbeatTime != null) {
                jsonObject.put("ht", lastHeartbeatTime.getTime());
            }

            if (terminationTime != null) {
                jsonObject.put("tt", terminationTime.getTime());
            }

            jsonObject.put("ls", lastApplicationState);
            jsonObject.put("ba", startingBatteryLevel);
            jsonObject.put("ce", endedCleanly);
            jsonObject.put("tr", receivedTermination);

            jsonObject.put("cs", coldStart);

            JSONArray storyIdsJsonArray = new JSONArray();
            for (String storyId : storyIds) {
                storyIdsJsonArray.put(storyId);
            }

            jsonObject.put("ss", storyIdsJsonArray);
            // This builder always marks the type as a session end. The start type is used only by
            // startMessagePayload.
            jsonObject.put("t", EMB_SESSION_TYPE_END);

            JSONArray infoLogIdsJsonArray = new JSONArray();
            for (String messageId : infoLogIds) {
                infoLogIdsJsonArray.put(messageId);
            }
            jsonObject.put("il", infoLogIdsJsonArray);

            JSONArray errorLogIdsJsonArray = new JSONArray();
            for (String messageId : errorLogIds) {
                errorLogIdsJsonArray.put(messageId);
            }
            jsonObject.put("el", errorLogIdsJsonArray);
            jsonObject.put("wl", new JSONArray(warningLogIds));
        } catch (JSONException e) {
            // Any encoding failure yields null, which toJson turns into an empty string.
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Seralizes this object, including the cached data and additional payloads, into a string
     * of JSON for internal state tracking. Use serverPayload() for uploads.
     */
    synchronized String toJson() {
        // Persistence reuses the server fields and adds the local caches on top.
        JSONObject json = toServerPayloadJson();
        if (json == null) {
            return "";
        }
        try {
            // In org.json, putting a null value removes the key, so a null cache is omitted and
            // read back as null.
            json.put(KEY_CACHED_APP_DATA, cachedAppData);
            json.put(KEY_CACHED_DEVICE_DATA, cachedDeviceData);
            json.put(KEY_CACHED_PERFORMANCE_DATA, cachedPerformanceData);
            json.put(KEY_CACHED_BREADCRUMB_DATA, cachedBreadcrumbData);
            json.put(KEY_CACHED_USER_DATA, cachedUserData);
            json.put(KEY_ADDITIONAL_PAYLOADS, new JSONObject(additionalPayloads != null ? additionalPayloads : new HashMap<String, JSONObject>()));
        } catch (JSONException e) {
            EmbraceLogger.logWarning("An exception was thrown while encoding additional values to JSON", e);
            // Callers get an empty string on failure, and the string constructor turns it into a
            // fresh default session.
            return "";
        }
        return json.toString();
    }

    /**
     * Builds the JSON payload uploaded for this session. Differs from `toJson` in that it
     * does not include the locally cached data.
     */
    synchronized JSONObject serverPayload() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("v", EmbraceApiConstants.MESSAGE_FORMAT_VERSION);
            // This can be null if the server fields failed to encode.
            payload.put("s", toServerPayloadJson());

            // Additional payloads are added at the top level
            for (String key: additionalPayloads.keySet()) {
                // Payloads are put after "v" and "s", so a payload under either key replaces that
                // entry.
                payload.put(key, additionalPayloads.get(key));
            }
        } catch (JSONException e) {
            payload = null;
        }

        return payload;
    }

    /**
     * Builds the payload uploaded at session start.
     */
    Map startMessagePayload() {
        // Only the start fields are sent. The type "st" tells the server this is a session start.
        Map payload = new HashMap<String, Object>();
        if (this.sessionId != null) {
            payload.put("id", this.sessionId);
        }

        if (this.startTime != null) {
            payload.put("st", this.startTime.getTime());
        }
        if (this.number != null) {
            payload.put("sn", this.number);
        }

        payload.put("cs", coldStart);
        payload.put("t", EMB_SESSION_TYPE_START);

        return payload;
    }

    /**
     * Retrieves if this is a cold start.
     */
    boolean getColdStart() {
        return coldStart;
    }

    /**
     * Sets if this is a coldstart.
     */
    void setColdStart(boolean coldStart) {
        this.coldStart = coldStart;
    }

    String getSessionId() { return sessionId; }

    public Date getStartTime() { return startTime; }

    /**
     * @return the end time in milliseconds, else the last heartbeat, else now
     */
    public long getLastKnownTime() {
        if (endTime != null) {
            return endTime.getTime();
        }
        return lastHeartbeatTime != null ? lastHeartbeatTime.getTime() : System.currentTimeMillis();
    }

    Date getEndTime() { return endTime; }

    void setReceivedTermination(boolean receivedTermination) { this.receivedTermination = receivedTermination; }

    /**
     * When nothing is cached, a fresh empty object is returned, and changes to it are not kept on
     * the session.
     */
    JSONObject getCachedAppData() { return cachedAppData != null ? cachedAppData : new JSONObject(); }

    public JSONObject getCachedDeviceData() { return cachedDeviceData != null ? cachedDeviceData : new JSONObject(); }

    JSONObject getCachedPerformanceData() { return cachedPerformanceData != null ? cachedPerformanceData : new JSONObject(); }

    JSONObject getCachedBreadcrumbData() { return cachedBreadcrumbData != null ? cachedBreadcrumbData : new JSONObject(); }

    public JSONObject getCachedUserData() { return cachedUserData != null ? cachedUserData : new JSONObject(); }

    void setCachedAppData(JSONObject cachedAppData) { this.cachedAppData = cachedAppData; }

    public void setCachedDeviceData(JSONObject cachedDeviceData) { this.cachedDeviceData = cachedDeviceData; }

    void setCachedPerformanceData(JSONObject cachedPerformanceData) { this.cachedPerformanceData = cachedPerformanceData; }

    void setCachedBreadcrumbData(JSONObject cachedBreadcrumbData) { this.cachedBreadcrumbData = cachedBreadcrumbData; }

    void setCachedUserData(JSONObject cachedUserData) { this.cachedUserData = cachedUserData; }

    /**
     * Ensure only strings are added out of the array.
     * @param array String array.
     */
    static List<String> parseJsonStringArray(JSONArray array) {
        List<String> elements = new ArrayList<String>();
        if (array == null) {
            return elements;
        }
        for (int idx = 0; idx < array.length(); idx++) {
            Object element = array.opt(idx);
            // Numbers, nulls and nested values are dropped, so the list holds only strings.
            if (element != null && element instanceof String) {
                elements.add((String) element);
            }
        }
        return elements;
    }
}
