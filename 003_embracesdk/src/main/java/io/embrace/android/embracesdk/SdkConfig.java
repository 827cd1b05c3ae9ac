package io.embrace.android.embracesdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;
import io.embrace.android.embracesdk.network.NetworkBodyRule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Embrace Configuration for storing information received from the server.
 */
class SdkConfig {
    /**
     * Defaults apply only when the server config omits a field; a present field always replaces
     * them.
     */
    private static final int EmbDefaultThreshold = 100;
    private static final int EmbDefaultOffset = 0;
    private static final String NETWORK_BODY_RULES_KEY = "network_capture";

    /** Percentage of population that should be included in the study. Ranges from 0 to 100. */
    private int threshold = EmbDefaultThreshold;

    /** Sets the offset from which the percentage is derived. Ranges from 0 to 100. */
    private int offset = EmbDefaultOffset;

    /** Loaded at runtime. Enabled/Disables screenshots functionality based on config settings. */
    private boolean screenshotsEnabled;

    /** Loaded at runtime. Saves an array of personas received from the server. */
    private Set<String> appPersonas = new HashSet<String>();

    /** Loaded at runtime. Saves eventual event limits received from the server. */
    private Map<String, Long> eventLimits = new HashMap<String, Long>();

    int getThreshold() {
        return threshold;
    }


    boolean isScreenshotsEnabled() {
        return screenshotsEnabled;
    }

    Set<String> getAppPersonas() {
        return appPersonas;
    }

    Map<String, Long> getEventLimits() {
        return eventLimits;
    }

    /** Loaded at runtime. Message types ("event", "log", "session", "user") and patterns that are not recorded. */
    private Set<String> disabledMessageTypes = new HashSet<>();
    private Set<String> disabledEventAndLogPatterns = new HashSet<>();
    private Set<String> disabledUrlPatterns = new HashSet<>();
    private Set<String> disabledScreenshotPatterns = new HashSet<>();

    Set<String> getDisabledMessageTypes() {
        return disabledMessageTypes;
    }

    Set<String> getDisabledEventAndLogPatterns() {
        return disabledEventAndLogPatterns;
    }

    Set<String> getDisabledUrlPatterns() {
        return disabledUrlPatterns;
    }

    Set<String> getDisabledScreenshotPatterns() {
        return disabledScreenshotPatterns;
    }

    /**
     * Loaded at runtime. Rules for capturing the headers and bodies of network calls, kept as
     * received so they are cached as they came.
     */
    private JSONArray networkBodyRulesJson = new JSONArray();

    /**
     * @return the network body rules of the config, parsed afresh on each call
     */
    List<NetworkBodyRule> getNetworkBodyRules() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(NetworkBodyRule.class, new NetworkBodyRule.NetworkBodyRuleDeserializer())
                .create();
        return gson.fromJson(networkBodyRulesJson.toString(), new TypeToken<List<NetworkBodyRule>>() {}.getType());
    }

    private static void readStrings(JSONObject config, String key, Set<String> into) throws JSONException {
        JSONArray array = config.optJSONArray(key);
        for (int idx = 0; array != null && idx < array.length(); idx++) {
            into.add(array.getString(idx));
        }
    }

    /**
     * Initializes an SdkConfig with the provided JSON configuration. If the JSON configuration
     * fails to be converted to an SdkConfig object, an exception is thrown.
     * @param config The configuration dictionary to load
     * @throws EmbraceSdkException
     */
    SdkConfig(JSONObject config) throws EmbraceSdkException {
        try {
            // Any malformed field throws JSONException, which aborts the whole constructor rather
            // than skipping that field.
            if (config.has(EmbracePrivateConstants.CONFIG_THRESHOLD_KEY)) {
                threshold = config.getInt(EmbracePrivateConstants.CONFIG_THRESHOLD_KEY);
            }

            if (config.has(EmbracePrivateConstants.CONFIG_OFFSET_KEY)) {
                offset = config.getInt(EmbracePrivateConstants.CONFIG_OFFSET_KEY);
            }

            if (config.has(EmbracePrivateConstants.CONFIG_SCREENSHOTS_ENABLED_KEY)) {
                screenshotsEnabled = config.getBoolean(EmbracePrivateConstants.CONFIG_SCREENSHOTS_ENABLED_KEY);
            } else {
                EmbraceLogger.logWarning("enable screenshot field not present in config");
                // A missing flag turns screenshots on rather than leaving the boolean default of
                // false.
                screenshotsEnabled = true;
            }

            if (config.has(EmbracePrivateConstants.CONFIG_PERSONAS_KEY)) {
                JSONArray array = config.getJSONArray(EmbracePrivateConstants.CONFIG_PERSONAS_KEY);
                for (int idx = 0; idx < array.length(); idx++) {
                    appPersonas.add(array.getString(idx));
                }
            }

            if (config.has(EmbracePrivateConstants.CONFIG_EVENT_LIMITS_INFO_KEY)) {
                JSONObject eventLimitsJsonObject = config.getJSONObject(EmbracePrivateConstants.CONFIG_EVENT_LIMITS_INFO_KEY);
                Iterator<String> eventLimitKeysIterator = eventLimitsJsonObject.keys();
                while(eventLimitKeysIterator.hasNext()) {
                    String key = eventLimitKeysIterator.next();
                    // getLong throws for a value that isn't numeric, which fails the whole config.
                    eventLimits.put(key, eventLimitsJsonObject.getLong(key));
                }
            }
            if (config.has(NETWORK_BODY_RULES_KEY)) {
                networkBodyRulesJson = config.getJSONArray(NETWORK_BODY_RULES_KEY);
            }
            readStrings(config, EmbracePrivateConstants.CONFIG_DISABLED_MESSAGE_TYPES, disabledMessageTypes);
            readStrings(config, EmbracePrivateConstants.CONFIG_DISABLED_EVENT_AND_LOG_PATTERNS, disabledEventAndLogPatterns);
            readStrings(config, EmbracePrivateConstants.CONFIG_DISABLED_URL_PATTERNS, disabledUrlPatterns);
            readStrings(config, EmbracePrivateConstants.CONFIG_DISABLED_SCREENSHOT_PATTERNS, disabledScreenshotPatterns);
        } catch (JSONException e) {
            EmbraceLogger.logWarning("Unable to convert JSON to object");
            throw new EmbraceSdkException("Unable to convert JSON to object", e);
        }
    }

    /**
     * Marshalls the config to a stringified JSON object.
     * @throws EmbraceSdkException
     */
    String encodeObjectForSaving() throws EmbraceSdkException {
        // Keys match those read by the constructor, so the saved string can be parsed back into an
        // equivalent config.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(EmbracePrivateConstants.CONFIG_THRESHOLD_KEY, threshold);
            jsonObject.put(EmbracePrivateConstants.CONFIG_OFFSET_KEY, offset);
            jsonObject.put(EmbracePrivateConstants.CONFIG_SCREENSHOTS_ENABLED_KEY, screenshotsEnabled);
            jsonObject.put(EmbracePrivateConstants.CONFIG_EVENT_LIMITS_INFO_KEY, new JSONObject(eventLimits));
            JSONArray array = new JSONArray();
            for (String persona : appPersonas) {
                array.put(persona);
            }
            jsonObject.put(EmbracePrivateConstants.CONFIG_PERSONAS_KEY, array);
            jsonObject.put(NETWORK_BODY_RULES_KEY, networkBodyRulesJson);
            jsonObject.put(EmbracePrivateConstants.CONFIG_DISABLED_MESSAGE_TYPES, new JSONArray(disabledMessageTypes));
            jsonObject.put(EmbracePrivateConstants.CONFIG_DISABLED_EVENT_AND_LOG_PATTERNS, new JSONArray(disabledEventAndLogPatterns));
            jsonObject.put(EmbracePrivateConstants.CONFIG_DISABLED_URL_PATTERNS, new JSONArray(disabledUrlPatterns));
            jsonObject.put(EmbracePrivateConstants.CONFIG_DISABLED_SCREENSHOT_PATTERNS, new JSONArray(disabledScreenshotPatterns));
        } catch (JSONException e) {
            EmbraceLogger.logWarning("Unable to convert object to JSON");
            throw new EmbraceSdkException("Unable to convert object to JSON", e);
        }
        return jsonObject.toString();
    }

    /**
     * Helper method to determine is this study is enabled.
     * @return {Boolean} Returns true if the study is enabled, false if not.
     * @param preferences The preferences that hold the device id.
     */
    boolean isEnabled(EmbraceSharedPreferences preferences) {
        String deviceId = preferences.getDeviceId();

        // A null id, or one under two characters, is always excluded from the study.
        if (deviceId == null || deviceId.length() < 2) return false;

        // Get the last two hex characters of the deviceId
        String finalChars = deviceId.substring(deviceId.length() - 2);
        // The last two hex digits map onto 0..100. For example, "80" is 128, and 128 / 255 * 100 ≈
        // 50.2.
        float result = Integer.valueOf(finalChars, 16) / 255.0f * 100.0f;

        // Ensure our bounds are within 0..100
        int lowerBound = Math.max(0, offset);
        // With offset 90 and threshold 20, the upper bound is capped at 100, so the range is
        // 90..100.
        int upperBound = Math.min(offset + threshold, 100);

        // Equal bounds, such as a threshold of 0, exclude every device. Otherwise both ends are
        // inclusive.
        return lowerBound != upperBound && lowerBound <= result && upperBound >= result;
    }
}
