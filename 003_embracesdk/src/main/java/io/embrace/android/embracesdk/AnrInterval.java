package io.embrace.android.embracesdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A period in which the main thread did not answer the health monitor's heartbeat. An interval
 * still open has an end time of 0 and the last time it was seen blocked.
 */
public class AnrInterval implements IInterval {

    public enum Type {
        UI
    }

    private final Type type;
    private final long startTime;
    private final long lastKnownTime;
    private final long endTime;

    public AnrInterval(Type type, long startTime, long lastKnownTime, long endTime) {
        this.type = type;
        this.startTime = startTime;
        this.lastKnownTime = lastKnownTime;
        this.endTime = endTime;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    JSONObject getServerPayload() {
        JSONObject json = new JSONObject();
        try {
            json.put("st", startTime);
            if (lastKnownTime != 0) {
                json.put("lk", lastKnownTime);
            }
            if (endTime != 0) {
                json.put("en", endTime);
            }
            json.put("t", type.name().toLowerCase());
        } catch (JSONException e) {
            EmbraceLogger.logWarning("Failed to serialize object to JSON", e);
            json = null;
        }
        return json;
    }
}
