package io.embrace.android.embracesdk;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;
import io.embrace.android.embracesdk.health.HealthMonitor;
import io.embrace.android.embracesdk.helpers.EmbraceApiCallback;
import io.embrace.android.embracesdk.helpers.FileCache;
import io.embrace.android.embracesdk.helpers.Uuid;
import io.embrace.android.embracesdk.network.NetworkBodyRule;
import io.embrace.android.embracesdk.network.NetworkCaptureData;
import io.embrace.android.embracesdk.network.http.HttpMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * High level manager class for all internal interaction against the sdk.
 * Use this as the first level meeting point for any internal data operations.
 */
class EmbraceManager {

    /**
     * Constants
     */
    private static final String TAG = "[Embrace]";
    static final String API_KEY_META_DATA = "io.embrace.android.embracesdk.api.key";

    /**
     * The singleton instance for this class
     */
    private static final EmbraceManager singleton = new EmbraceManager();

    /**
     * Internal property for an internal activity to determine if a given message should be sent from the SDK
     * to the backend.
     * ie: lowering verbose level on some external libraries (Embrace client sdk) to avoid recursive logging
     */
    static EmbraceLogger.Severity severity = EmbraceLogger.Severity.ERROR;

    /**
     * Internal handle to the device information
     */
    private volatile Device device;

    /**
     * Internal handle to the build information
     */
    private volatile BuildInfo buildInfo;

    /**
     * Handle needed for health monitoring to detect when the main thread is blocked for too long.
     */
    private volatile HealthMonitor healthMonitor;

    /**
     * Flags for whether or not the SDK has been initialized or if it is disabled from the backend.
     */
    private volatile boolean sdkInitialized;
    private volatile boolean sdkDisabled;
    /**
     * This starts true when the last session's startup did not complete, which keeps the SDK from
     * recording until a config enables it.
     */
    private volatile boolean sdkInSafeMode;
    /**
     * Screenshots stay enabled until a config says otherwise.
     */
    private volatile boolean screenshotsEnabled;

    /**
     * Types of messages (sessions, logs, events) that should not be sent because they have been disabled in the config.
     */
    private volatile Set<MessageType> disabledMessageTypes;

    /**
     * Regex patterns for messages that should not be processed or sent in session or story data (don't end up in logs, events
     * or story creation).
     */
    private volatile Pattern disabledEventAndLogPattern;
    private volatile Pattern disabledUrlPattern;
    private volatile Pattern disabledScreenshotPattern;

    /**
     * Rules of the config for capturing the headers and bodies of network calls.
     */
    private volatile List<NetworkBodyRule> networkBodyRules = new ArrayList<>();

    /**
     * Preference flags for notifying whether the app had been updated or the OS had been upgraded across different sessions
     * and app launches.
     */
    private volatile boolean isAppUpdated;
    private volatile boolean isAppUpdatedThisLaunch;
    private volatile boolean isOsUpdated;
    private volatile boolean isOsUpdatedThisLaunch;

    /**
     * Enums to classify the difference dictionaries used in the SDK.
     */
    private enum MapResource {
        EVENTS,
        ACTIVE_STORIES,
        LATE_TIMERS,
        SCREENSHOTS
    }

    /**
     * Enums to classify the types of messages that can be enabled/disabled.
     */
    enum MessageType {
        EVENT,
        LOG,
        SESSION,
        USER
    }

    /**
     * Dictionaries to keep track of the current ongoing events, stories and screenshots that should not be taken.
     */
    private volatile Map<String, EmbraceEvent> events;
    /**
     * This maps a story id to the internal event key of the event that opened it.
     */
    private volatile Map<String, Serializable> activeStories;
    /**
     * Timers are keyed by the internal event key, the same key used in events.
     */
    private volatile Map<String, Future> eventLateTimers;
    /**
     * Thresholds are in milliseconds and keyed by event name. The "_default" entry serves as the
     * fallback for names without their own threshold.
     */
    private volatile Map<String, Long> eventLateThresholds;

    /**
     * Threading objects to execute time sensitive functionality.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);

    /**
     * Keep track of Throwables that have already been sent to the backend.
     * Double crashes can happen if an UncaughtExceptionHandler throws an exception.
     * Keeping track of the increases the chance that we catch these.
     * Technically there can be an unbounded number of errors that are thrown within a handler (any
     * of the nested throwables in the stacktrace can be thrown after processing), but in practice
     * there will probably just be 1-2.
     */
    private volatile Set<Throwable> pendingThrowables;

    /**
     * WeakReference to the current activity.
     * Used to avoid strong references to an activity that can leak.
     */
    private volatile WeakReference<Activity> foregroundActivity;

    /**
     * Story ids for which screenshots should not be taken.
     */
    private volatile Set<String> disallowScreenshotStoryIds;

    /**
     * @return the singleton instance for the manager
     */
    static EmbraceManager getInstance() {
        return singleton;
    }

    /**
     * Set the BuildInfo instance for this object.
     *
     * @param buildInfo instance to use
     */
    void setBuildInfo(BuildInfo buildInfo) {
        if(buildInfo == null) {
            EmbraceLogger.logError("BuildInfo instance is null.");
            return;
        }

        this.buildInfo = buildInfo;
    }

    /**
     * Clear all event timers that are currently running.
     */
    public synchronized void clearAllEventLateTimers() {
        if (eventLateTimers != null) {

            //Iterate through the event late timers and cancel all of them
            Iterator<Map.Entry<String, Future>> iter = eventLateTimers.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, Future> entry = iter.next();
                // Entries are removed through the iterator so the map can be cleared while it is
                // being walked. cancel(true) may interrupt a late task that is already running.
                entry.getValue().cancel(true);
                iter.remove();
            }
        }
    }

    /**
     * Private Constructor. Only called once to initialize internal manager objects.
     */
    private EmbraceManager() {
        device = Device.getInstance();
        healthMonitor = new HealthMonitor(Looper.getMainLooper());
        // Both flags come from preferences during construction, so the previous launch's disabled
        // or safe-mode state applies before performStartup runs.
        sdkDisabled = EmbraceSharedPreferences.getInstance().sdkDisabledFromSavedConfig();
        sdkInSafeMode = EmbraceSharedPreferences.getInstance().sdkStartupFailedLastSession();
        screenshotsEnabled = true;
        events = new HashMap<>();
        activeStories = new HashMap<>();
        disallowScreenshotStoryIds = new HashSet<>();
        eventLateThresholds = new HashMap<>();
        eventLateTimers = new HashMap<>();
        pendingThrowables = new HashSet<>();
        disabledMessageTypes = new HashSet<>();
    }

    /**
     * Performs the startup operations for the manager.
     *
     * @throws EmbraceSdkException
     */
    void performStartup() throws EmbraceSdkException {
        // The background state is read before any other startup work and is handed to the session
        // manager's startup.
        boolean inBackground = ApplicationStateManager.getManager().isInBackground();
        // This marks the start of startup and is paired with recordStartupCompleted below and in
        // the config success callback. The constructor reads sdkStartupFailedLastSession from the
        // same preferences to decide whether to start in safe mode.
        EmbraceSharedPreferences.getInstance().recordStartupBegun();
        // The cached config is applied before the enabled check, so a cached disable takes effect
        // at startup before any fetch completes.
        restoreConfig();
        if (!sdkDisabled && !sdkInSafeMode) {
            fetchConfig();
            EmbraceLogger.logInfo("sdk enabled, starting");
            EmbraceSharedPreferences sharedPreferences = EmbraceSharedPreferences.getInstance();
            isAppUpdated = sharedPreferences.isAppUpdated();
            // The ThisLaunch values are captured once per startup. The setters below change only
            // isAppUpdated and isOsUpdated, never these copies.
            isAppUpdatedThisLaunch = isAppUpdated;
            isOsUpdated = sharedPreferences.osUpdated();
            isOsUpdatedThisLaunch = isOsUpdated;
            SessionManager.manager.performStartup(inBackground);
            sharedPreferences.updateAppInfo();
            sharedPreferences.updateDeviceInfo();
            sharedPreferences.recordStartupCompleted();
            EmbraceExceptionHandler.enable();
            healthMonitor.start();
            // This is set last. shouldRecordEvents stays false until all startup steps above have
            // finished.
            sdkInitialized = true;
        } else {
            EmbraceLogger.logWarning("sdk disabled or in safe mode");
            // Config is fetched even while disabled or in safe mode, because a server config that
            // enables the SDK is the path to reactivateSdk in updateConfig.
            fetchConfig();
        }

    }

    boolean shouldFetchConfig(EmbraceSharedPreferences embraceSharedPreferences) {
        // Every failure path writes a timestamp of -1, so the difference is then always at least
        // the retry interval and the next check asks for a fetch again.
        return System.currentTimeMillis() - embraceSharedPreferences.getConfigFetchTimestamp() >= EmbracePrivateConstants.CONFIG_RETRY_INTERVAL_IN_MILLIS;
    }

    /**
     * Log an internal message to the backend.
     * Allows Embrace to record important events that occur when calling various internal APIs and
     * can provide useful insight into the SDK and what it is doing on a customers device.
     *
     * @param message    The message body
     * @param type       message type (information, error, warning)
     * @param screenshot flag for whether to take the screenshot for this event (true if yes, false if no)
     * @param properties
     * @param stackTraces
     * @throws EmbraceSdkException if Embrace is offline
     */
    synchronized void logMessage(String message, EmbraceEvent.Type type, boolean screenshot, Map<String, Object> properties, List<String> stackTraces) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbraceLogger.logWarning(String.format("sdk is disabled, ignoring message %s", message));
        } else if (!shouldRecordMessageType(MessageType.LOG)) {
            EmbraceLogger.logWarning(String.format("log type is disabled, ignoring message %s", message));
        } else if (!shouldRecordEventWithName(message)) {
            EmbraceLogger.logWarning(String.format("log message is disabled, ignoring log message %s", message));
        } else {
            EmbraceEvent logEvent = null;
            // Only the three log types are accepted. Any other type is logged and dropped before
            // anything is sent.
            switch (type) {
                case INFO_LOG:
                case ERROR_LOG:
                case WARNING_LOG:
                    logEvent = new EmbraceEvent(type, message, properties);
                    break;
                default:
                    EmbraceLogger.logWarning("received log message of unknown type, ignoring");
                    break;
            }
            if (logEvent == null) {
                return;
            }
            boolean screenshotTaken = false;
            // A log screenshot needs both the caller's flag and the event name to be outside the
            // disabled screenshot pattern.
            if (screenshot && shouldTakeScreenshotForEvent(logEvent.getName())) {
                screenshotTaken = SessionManager.manager.triggerEventSnapshot(logEvent.getStoryId(), SessionManager.EmbScreenshotReason.LOG);
            }
            logEvent.setScreenshotTaken(screenshotTaken);
            logEvent.setSessionId(SessionManager.manager.getCurrentSessionId());
            // stackTraces is iterated directly, so callers must pass a list, which may be empty,
            // and never null.
            addStackTrace(stackTraces, logEvent);
            addMetadataPayloadsToEvent(logEvent, null);
            EmbraceServer.getInstance().sendEvent(logEvent, null);
            SessionManager.manager.recordLog(logEvent.getStoryId(), type);
        }
    }

    /**
     * Set the user identifier that uniquely identifies this user
     *
     * @param identifier should uniquely represent the data that Embrace collects in
     *                   associtation with this session.
     * @throws EmbraceSdkException if Embrace is offline
     */
    synchronized void setUserIdentifier(String identifier) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbraceLogger.logWarning("sdk is disabled, ignoring user identifier update");
        } else if (!shouldRecordMessageType(MessageType.USER)) {
            EmbraceLogger.logWarning("user updates are disabled, ignoring user identifier update");
        } else {
            User.getInstance().updateInternalIdentifier(identifier, EmbraceSharedPreferences.getInstance());
        }
    }

    /**
     * Set the user email that uniquely identifies this user
     *
     * @param emailAddress an email address for a user
     * @throws EmbraceSdkException if Embrace is offline
     */
    synchronized void setUserEmailAddress(String emailAddress) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbraceLogger.logWarning("sdk is disabled, ignoring user email address update");
        } else if (!shouldRecordMessageType(MessageType.USER)) {
            EmbraceLogger.logWarning("user updates are disabled, ignoring email address update");
        } else {
            User.getInstance().updateEmailAddress(emailAddress, EmbraceSharedPreferences.getInstance());
        }
    }

    /**
     * Set whether the user paid to use the app
     *
     * @param flag       should uniquely indicate whether a user can be assossiated a pay wall
     * @throws EmbraceSdkException if Embrace is offline
     */
    synchronized void setUserIsPayer(boolean flag) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbraceLogger.logWarning("sdk is disabled, ignoring user payer update");
        } else if (!shouldRecordMessageType(MessageType.USER)) {
            EmbraceLogger.logWarning("user updates are disabled, ignoring user payer update");
        } else {
            User.getInstance().updatePayingUser(flag, EmbraceSharedPreferences.getInstance());
        }
    }

    /**
     * Adds a custom persona to the user's set
     *
     * @param persona identifies the customer persona or cohort of the user
     * @throws EmbraceSdkException if Embrace is offline
     */
    synchronized void setUserPersona(String persona) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbraceLogger.logWarning("sdk is disabled, ignoring user persona update");
        } else if (!shouldRecordMessageType(MessageType.USER)) {
            EmbraceLogger.logWarning("user updates are disabled, ignoring user persona update");
        } else {
            User.getInstance().setPersona(persona, EmbraceSharedPreferences.getInstance());
        }
    }

    /**
     * Removes a custom persona to the user's set
     *
     * @param persona identifies the customer persona or cohort of the user
     * @throws EmbraceSdkException if Embrace is offline
     */
    synchronized void removeUserPersona(String persona) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbraceLogger.logWarning("sdk is disabled, ignoring user persona update");
        } else if (!shouldRecordMessageType(MessageType.USER)) {
            EmbraceLogger.logWarning("user updates are disabled, ignoring user persona update");
        } else {
            User.getInstance().removePersona(persona, EmbraceSharedPreferences.getInstance());
        }
    }

    /**
     * Simple update to save the username for the current user
     *
     * @param username identifies the current customer user by their username
     * @throws EmbraceSdkException if Embrace is offline
     */
    synchronized void setUsername(String username) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbraceLogger.logWarning("sdk is disabled, ignoring username update");
        } else if (!shouldRecordMessageType(MessageType.USER)) {
            EmbraceLogger.logWarning("user updates are disabled, ignoring username update");
        } else if (username != null && username.length() > EmbracePrivateConstants.USERNAME_MAXIMUM_ALLOWED_LENGTH) {
            EmbraceLogger.logWarning(String.format(Locale.getDefault(), "username %s is longer than maximum allowed length of %d; it will be truncated", username, EmbracePrivateConstants.USERNAME_MAXIMUM_ALLOWED_LENGTH));
            // Usernames longer than 64 characters keep only their first 64; for example, a
            // 70-character name loses its last 6 characters. A null username is passed through
            // unchanged.
            String truncatedUsername = username.substring(0, EmbracePrivateConstants.USERNAME_MAXIMUM_ALLOWED_LENGTH);
            User.getInstance().updateUsername(truncatedUsername, EmbraceSharedPreferences.getInstance());
        } else {
            User.getInstance().updateUsername(username, EmbraceSharedPreferences.getInstance());
        }
    }

    /**
     * @return true if the app has been updated between last and current sessions, or this current session occurred on a different version of the app from last
     */
    boolean isAppUpdated() {
        return isAppUpdated;
    }

    /**
     * Sets whether the app has been updated.
     *
     * @param appUpdated
     */
    void setAppUpdated(boolean appUpdated) {
        isAppUpdated = appUpdated;
    }

    /**
     * Gets a value indicating whether the current launch started is the update launch of the application.
     *
     * @return whether the app had been updated this current app launch (shared across different sessions from the same launch).
     */
    boolean isAppUpdatedThisLaunch() {
        return isAppUpdatedThisLaunch;
    }

    /**
     * @return true if the OS has been updated between last and current sessions, or this current session occurred on a different version of the oS from last
     */
    boolean isOsUpdated() {
        return isOsUpdated;
    }

    /**
     * Sets whether the OS has been updated.
     * @param osUpdated
     */
    void setOsUpdated(boolean osUpdated) {
        isOsUpdated = osUpdated;
    }

    /**
     * Gets a value indicating whether the current launch is the first launch after an OS update.
     *
     * @return whether the OS had been updated this current app launch (shared across different sessions from the same launch).
     */
    boolean isOsUpdatedThisLaunch() {
        return isOsUpdatedThisLaunch;
    }

    /**
     * Retrieve the string value for the current SDK version.
     *
     * @return the string value for the current SDK version.
     */
    String getEmbraceVersionString() {
        return "2.5.7";
    }

    /**
     * @return true if the Embrace manager is in a state where messages should be logged/events recorded, false otherwise
     */
    boolean shouldRecordEvents() {
        // Events are recorded only when all three conditions hold: not disabled, not in safe mode,
        // and initialized.
        return !sdkDisabled && !sdkInSafeMode && sdkInitialized;
    }

    /**
     * @return flag for whether the SDK has been initialized or not.
     */
    boolean isSdkInitialized() {
        return sdkInitialized;
    }

    /**
     * Check whether or not a screenshot may be taken for the story with the given id.
     *
     * @param storyId identifies the current story id
     * @return true or false depending on whether the screenshot should be taken.
     */
    private boolean shouldTakeScreenshotForStory(String storyId) {
        return !disallowScreenshotStoryIds.contains(storyId);
    }

    /**
     * Check whether or not the SDK should record messages of the given type.
     *
     * @param messageType
     * @return true or false depending on whether the message type should be recorded.
     */
    boolean shouldRecordMessageType(MessageType messageType) {
        // Every type is allowed until a config adds it to the disabled set.
        return !disabledMessageTypes.contains(messageType);
    }

    /**
     * Check whether or not the SDK should record the event with the given name.
     *
     * @param name the name for the event
     * @return true or false depending on whether the event should be recorded.
     */
    boolean shouldRecordEventWithName(String name) {
        // A null pattern means nothing is filtered. Otherwise a name is rejected only when it
        // matches a pattern in full.
        return disabledEventAndLogPattern == null || !disabledEventAndLogPattern.matcher(name).matches();
    }

    /**
     * Check whether or not the SDK should record a network request for a given URL.
     *
     * @param url URL to check
     * @return true or false depending on whether the URL should not be recorded.
     */
    boolean shouldRecordNetworkRequest(String url) {
        return disabledUrlPattern == null || !disabledUrlPattern.matcher(url).matches();
    }

    /**
     * Check whether the headers and bodies of a network call should be captured: a rule of the
     * config matches its URL and method, has not expired and has captures left, one of which
     * this call takes.
     *
     * @param url    URL of the call
     * @param method HTTP method of the call, such as "GET"
     * @return true when the call should be captured
     */
    synchronized boolean shouldCaptureNetworkBody(String url, String method) {
        for (NetworkBodyRule rule : networkBodyRules) {
            if (rule.shouldBeUsedToCapture(url, method) && rule.getRemainingCount() > 0
                    && rule.getExpireDate() > System.currentTimeMillis()) {
                rule.updateRemainingCount();
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether or not the SDK should take a screenshot for the event with the given name.
     *
     * @param name the name for the event
     * @return true or false depending on whether the screenshot should be taken.
     */
    boolean shouldTakeScreenshotForEvent(String name) {
        return disabledScreenshotPattern == null || !disabledScreenshotPattern.matcher(name).matches();
    }

    /**
     * CPU data is only computed on devices below Android O.
     */
    private boolean shouldComputeCpuData() {
        // CPU data is only gathered below API level 26; the same check guards both activation and
        // deactivation.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * Updates the configuration for the SDK based on the parameters from within the given embrace config model object.
     *
     * @param sdkConfig  The configuration object to use to update the SDK
     * @param fromServer
     */
    private synchronized void updateConfig(final SdkConfig sdkConfig, final boolean fromServer) throws EmbraceSdkException {
        if (fromServer) {
            // The fetch timestamp is set only for server configs, so restoring the cache at
            // startup does not postpone the next fetch.
            EmbraceSharedPreferences.getInstance().updateSdkConfigFetchedTimestamp(System.currentTimeMillis());
        }
        final EmbraceSharedPreferences embraceSharedPreferences = EmbraceSharedPreferences.getInstance();
        // The persisted disabled flag is written before the enable/disable transition below.
        // activateDataManagers reads this saved flag rather than the in-memory field, so
        // reactivation depends on seeing the new value.
        embraceSharedPreferences.setSdkDisabled(!sdkConfig.isEnabled(embraceSharedPreferences));

        eventLateThresholds = sdkConfig.getEventLimits();
        screenshotsEnabled = sdkConfig.isScreenshotsEnabled();

        final Set<String> configMessageTypes = sdkConfig.getDisabledMessageTypes();
        // Config entries are compared against the lower-cased enum names, so "log" disables LOG.
        // Types are only added to the set here; a config that omits a type leaves an earlier entry
        // in place.
        if (!configMessageTypes.isEmpty()) {
            for (MessageType messageType : MessageType.values()) {
                if (configMessageTypes.contains(messageType.name().toLowerCase())) {
                    disabledMessageTypes.add(messageType);
                }
            }
        }
        // All patterns from the config are joined with "|" into one case-insensitive alternation.
        // The checks use matches(), so a pattern must match the whole name or URL, not just part
        // of it.
        disabledEventAndLogPattern = Pattern.compile(TextUtils.join("|", sdkConfig.getDisabledEventAndLogPatterns()), Pattern.CASE_INSENSITIVE); // precompile concatenated regex pattern
        disabledUrlPattern = Pattern.compile(TextUtils.join("|", sdkConfig.getDisabledUrlPatterns()), Pattern.CASE_INSENSITIVE);
        disabledScreenshotPattern = Pattern.compile(TextUtils.join("|", sdkConfig.getDisabledScreenshotPatterns()), Pattern.CASE_INSENSITIVE);
        networkBodyRules = sdkConfig.getNetworkBodyRules();
        if (fromServer) {
            User.getInstance().updateServerPersonas(sdkConfig.getAppPersonas(), EmbraceSharedPreferences.getInstance());
        }

        // The SDK is reactivated only when it is currently off (disabled or in safe mode) and the
        // config enables it. It is disabled only when it is currently on and the config does not
        // enable it. A config that agrees with the current state changes nothing here.
        if ((sdkDisabled || sdkInSafeMode) && sdkConfig.isEnabled(embraceSharedPreferences)) {
            reactivateSdk();
        } else if (!sdkDisabled && !sdkInSafeMode && !sdkConfig.isEnabled(embraceSharedPreferences)) {
            disableSdk();
        }
        if (fromServer) {
            // Only server configs are written to the cache. Configs restored from the cache pass
            // false and are not rewritten.
            cacheConfig(sdkConfig);
        }
    }

    /**
     * Fetches the configuration for the SDK from the embrace server. After fetching, updates the config for the SDK
     * based on any settings that have changed.
     */
    void fetchConfig() throws EmbraceSdkException {
        EmbraceServer.getInstance().fetchConfigurationCompletion(new EmbraceApiCallback() {

            @Override
            public void onSuccess(String response) throws EmbraceSdkException {
                EmbraceSharedPreferences.getInstance().recordStartupCompleted();
                try {
                    SdkConfig sdkConfig = new SdkConfig(new JSONObject(response));
                    updateConfig(sdkConfig, true);
                } catch (JSONException e) { // configuration is still nil
                    String msg = "Failed to create the config object: %s";
                    // The fetch timestamp is reset to -1 on any failure so that shouldFetchConfig
                    // reports a refetch is due.
                    EmbraceSharedPreferences.getInstance().updateSdkConfigFetchedTimestamp(-1L);
                    EmbraceLogger.logError(msg, e);
                    throw new EmbraceSdkException(msg, e);
                } catch (Exception e) {
                    String msg = "An exception was thrown while attempting to update the SDK config: %s";
                    EmbraceLogger.logError(msg, e);
                    EmbraceSharedPreferences.getInstance().updateSdkConfigFetchedTimestamp(-1L);
                    throw new EmbraceSdkException(msg, e);
                }
            }

            @Override
            public void onError(String error, int responseCode) {
                EmbraceSharedPreferences.getInstance().updateSdkConfigFetchedTimestamp(-1L);
                EmbraceLogger.logError(String.format("error fetching config: %s", error));
            }

            @Override
            public void onException(Exception exception) {
                EmbraceSharedPreferences.getInstance().updateSdkConfigFetchedTimestamp(-1L);
                EmbraceLogger.logError(String.format("error fetching config: %s", exception.getLocalizedMessage()));
            }
        });
    }

    /**
     * Restores the previous configuration the SDK is using to talk with the backend and server.
     */
    private synchronized void restoreConfig() throws EmbraceSdkException {
        File file = new File(Embrace.getContext().getFilesDir(), FileUtils.getPathForCache(FileCache.CONFIG).getLastPathSegment());
        // The file length is read before opening. A missing file gives length 0, and opening it
        // throws FileNotFoundException, which the IOException handler below logs as no cached
        // config.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(bytes);
            JSONObject json = new JSONObject(new String(bytes));
            if (json != null) {
                updateConfig(new SdkConfig(json), false);
            }
        } catch (IOException e) {
            EmbraceLogger.logInfo("no cached config data found in cache");
        } catch (JSONException e) {
            // An empty or cut cached config counts as none, so the start goes on and the fetched
            // config replaces it.
            EmbraceLogger.logError("error creating config object", e);
        } finally {
            // close the stream
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing output stream", e);
                }
            }
        }
    }

    /**
     * Caches the configuration the SDK used for talking with the backend and server.
     *
     * @param sdkConfig configuration to cache
     * @throws EmbraceSdkException
     */
    private synchronized void cacheConfig(final SdkConfig sdkConfig) throws EmbraceSdkException {
        File file = new File(Embrace.getContext().getFilesDir(), FileUtils.getPathForCache(FileCache.CONFIG).getLastPathSegment());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(sdkConfig.encodeObjectForSaving().getBytes("UTF-8"));
        } catch (FileNotFoundException e) {
            EmbraceLogger.logError("error openning file", e);
            throw new EmbraceSdkException("error openning file", e);
        } catch (IOException e) {
            EmbraceLogger.logError("error saving output stream", e);
            throw new EmbraceSdkException("error saving output stream", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    EmbraceLogger.logError("error closing output stream", e);
                }
            }
        }
    }

    /**
     * Disables the Embrace SDK. Will turn off all the data collection managers for the SDK and ignore all
     * async operations to data managers.
     */
    void disableSdk() {
        EmbraceLogger.logWarning("disabling sdk");
        sdkDisabled = true;
        // Disabling also turns on safe mode. reactivateSdk clears both flags, so they always move
        // together through these two methods.
        sdkInSafeMode = true;
        deactivateDataManagers();
    }

    /**
     * Reactivates the Embrace SDK. Will turn on all the data collection managers for the SDK and aggregate their data.
     */
    void reactivateSdk() {
        EmbraceLogger.logInfo("reactivating sdk");
        sdkDisabled = false;
        sdkInSafeMode = false;
        // This marks the SDK initialized even if performStartup never reached its end, for example
        // when startup ran in safe mode and the server later enabled the SDK.
        sdkInitialized = true;
        SessionManager.manager.sendSessionStartAfterReactivating();
        activateDataManagers();
    }

    /**
     * Activates all the individual data collection managers for the SDK (network, change, memory).
     */
    void activateDataManagers() {
        // This local shadows the field. The decision uses the persisted flag, not the in-memory
        // state.
        boolean sdkDisabled = EmbraceSharedPreferences.getInstance().sdkDisabledFromSavedConfig();
        if (!sdkDisabled) {
            SessionManager.manager.enable();
            PowerManager.getManager().onSdkStatusChanged(true);
            MemoryManager.getManager().onManagerStatusChanged(true);
            // This uses the same API-level guard as deactivateDataManagers, so the process manager
            // is only switched when CPU data applies.
            if (shouldComputeCpuData()) {
                ProcessManager.getManager().onManagerStatusChanged(true);
            }
            NetworkManager.getManager().enable();
        } else {
            EmbraceLogger.logWarning("Sdk disabled in config, won't reactivate.");
        }
    }

    /**
     * Deactivates all the individual data collection managers for the SDK (network, change, memory).
     */
    void deactivateDataManagers() {
        SessionManager.manager.disable(EmbraceSharedPreferences.getInstance().sdkDisabledFromSavedConfig());
        PowerManager.getManager().onSdkStatusChanged(false);
        MemoryManager.getManager().onManagerStatusChanged(false);
        if (shouldComputeCpuData()) {
            ProcessManager.getManager().onManagerStatusChanged(false);
        }
        NetworkManager.getManager().disable();
    }

    /**
     * Start event with given name and property dictionary.
     * <p>
     * Embrace will track the time between start and end events for you, when calling endEvent(...)
     * for the same event name.
     *
     * @param eventName  The name of the event
     * @param identifier An identifier (optional) that uniquely identifies the instance of the event
     * @param screenshot flag for whether to take the screenshot for this event (true if yes, false if no)
     * @param properties The property dictionary
     * @throws EmbraceSdkException if Embrace is offline
     */
    synchronized void startEvent(final String eventName, final String identifier, final boolean screenshot, final Map<String, Object> properties) throws EmbraceSdkException {
        startEvent(eventName, identifier, screenshot, properties, null);
    }

    /**
     * Start event with given name and property dictionary.
     * <p>
     * Embrace will track the time between start and end events for you, when calling endEvent(...)
     * for the same event name.
     *
     * @param eventName  The name of the event
     * @param identifier An identifier (optional) that uniquely identifies the instance of the event
     * @param screenshot flag for whether to take the screenshot for this event (true if yes, false if no)
     * @param properties The property dictionary
     * @param startTime Start time represented as unix epoch on milliseconds.
     * @throws EmbraceSdkException if Embrace is offline
     */
    synchronized void startEvent(final String eventName, final String identifier, final boolean screenshot, final Map<String, Object> properties, final Long startTime) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbraceLogger.logInfo(String.format("sdk is disabled, ignoring start event %s", eventName));
        } else if (!shouldRecordMessageType(MessageType.EVENT)) {
            EmbraceLogger.logWarning(String.format("event type is disabled, ignoring start event %s", eventName));
        } else if (!shouldRecordEventWithName(eventName)) {
            EmbraceLogger.logWarning(String.format("event is disabled, ignoring start event %s", eventName));
        } else if (EmbraceEvent.validateEventName(eventName, identifier)) {
            // CPU tracking is turned on for every started event. endEvent turns it off again once
            // no active stories remain.
            if (shouldComputeCpuData()) {
                ProcessManager.getManager().onManagerStatusChanged(true);
            }

            final String eventId = getInternalEventKey(eventName, identifier);
            final EmbraceEvent startEvent = new EmbraceEvent(EmbraceEvent.Type.START, eventName, properties);

            startEvent.setSessionId(SessionManager.manager.getCurrentSessionId());
            if (startTime != null) {
                startEvent.updateWithStartTime(startTime);
            }

            // Starting again with the same internal key replaces the tracked start event, so a
            // later end pairs with the newest start. The earlier start's timer and story end here.
            EmbraceEvent previousStartEvent = events.get(eventId);
            if (previousStartEvent != null) {
                removeTimer(eventId);
                activeStories.remove(previousStartEvent.getStoryId());
                disallowScreenshotStoryIds.remove(previousStartEvent.getStoryId());
            }
            events.put(eventId, startEvent);
            // activeStories maps a story id back to its internal event key, and endEvent removes
            // the entry by story id.
            activeStories.put(startEvent.getStoryId(), eventId);

            // Stories in this set are skipped when the late handler decides whether to take a
            // screenshot.
            if (!screenshot) {
                disallowScreenshotStoryIds.add(startEvent.getStoryId());
            }

            // Active stories are persisted after every change so they can be recovered after a
            // crash.
            updateUnfinishedStoriesLog();

            Long lateThresholdInMilliseconds = getLateThresholdForEventWithName(eventName);
            // The late threshold is shortened by the time already elapsed before this call. For
            // example, a 5000 ms threshold with a startTime 2000 ms in the past is stored, and the
            // timer below scheduled, as 3000 ms. Without a startTime it stays at 5000 ms.
            lateThresholdInMilliseconds -= startTime != null ? (System.currentTimeMillis() - startTime) : 0L;
            startEvent.setLateThreshold(lateThresholdInMilliseconds);
            final Future lateTimer = executorService.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This runs on the executor thread. sendLateEventForIdentifier is
                        // synchronized, so it waits for any manager call in progress and sees the
                        // state that call leaves behind.
                        sendLateEventForIdentifier(eventId);
                    } catch (EmbraceSdkException e) {
                        EmbraceLogger.logError(String.format("Error sending late event with identifier %s with error", eventId), e);
                    }
                }
            }, lateThresholdInMilliseconds, TimeUnit.MILLISECONDS);
            addObjectWithKey(lateTimer, eventId, MapResource.LATE_TIMERS);
            addMetadataPayloadsToEvent(startEvent, null);
            EmbraceServer.getInstance().sendEvent(startEvent, null);
            SessionManager.manager.recordNewStory(startEvent.getStoryId());
        }
    }

    /**
     * Notify Embrace that an event with name has ended.
     *
     * @param eventName  The name of the event
     * @param identifier An identifer (optional) that uniquely identifies the instance of the event
     * @throws EmbraceSdkException if Embrace is offline
     */
    synchronized void endEvent(String eventName, String identifier) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbraceLogger.logInfo(String.format("sdk is disabled, ignoring end event %s", eventName));
        } else if (!shouldRecordMessageType(MessageType.EVENT)) {
            EmbraceLogger.logWarning(String.format("event type is disabled, ignoring end event %s", eventName));
        } else if (!shouldRecordEventWithName(eventName)) {
            EmbraceLogger.logWarning(String.format("event is disabled, ignoring end event %s", eventName));
        } else if (EmbraceEvent.validateEventName(eventName, identifier)) {
            String eventId = getInternalEventKey(eventName, identifier);
            EmbraceEvent startEvent = events.get(eventId);
            // An end event without a matching start is logged and dropped; nothing is sent to the
            // server.
            if (startEvent == null) {
                EmbraceLogger.logError(String.format("no start event found for end event with name: %s identifier: %s", eventName, identifier));
                return;
            }

            // The end event reuses the start event's story id so the server can pair the two.
            EmbraceEvent endEvent = new EmbraceEvent(EmbraceEvent.Type.END, eventName, startEvent.getStoryId());
            endEvent.setSessionId(SessionManager.manager.getCurrentSessionId());
            // The end event takes the start event's timestamp as its start time, so the reported
            // span runs from start to end.
            endEvent.updateWithStartTime(startEvent.getTimestamp());
            addMetadataPayloadsToEvent(endEvent, startEvent);
            EmbraceServer.getInstance().sendEvent(endEvent, null);

            // remove from active
            events.remove(eventId);

            // remove from stories
            String storyId = startEvent.getStoryId();
            activeStories.remove(storyId);
            disallowScreenshotStoryIds.remove(storyId);

            // update unfinished stories log
            updateUnfinishedStoriesLog();

            // remove late timer
            removeTimer(eventId);

            // disable process manager if there are no active stories
            if (activeStories.size() == 0) {
                // CPU tracking is turned off only when the last active story ends.
                ProcessManager.getManager().onManagerStatusChanged(false);
            }
        }
    }

    /**
     * Log a network call with the given field data.
     *
     * @param url           URL the call was made to
     * @param method        HTTP method of the call
     * @param statusCode    Optional status code returned by server
     * @param startTime     Start time represented as unix time on milliseconds.
     * @param endTime         End time represented as unix time on milliseconds.
     * @param bytesSent     Number of bytes sent in payload
     * @param bytesReceived Number of bytes received in payload
     * @param traceId       Value of the trace id header, may be null
     * @param networkCaptureData Captured headers and bodies, may be null
     * @throws InterruptedException if the thread waiting for log is interrupted
     */
    synchronized void logNetworkCall(String url, HttpMethod method, Integer statusCode, long startTime, long endTime, Long bytesSent, Long bytesReceived,
                                     String traceId, NetworkCaptureData networkCaptureData) throws InterruptedException {
        if (shouldRecordNetworkRequest(url)) {
            NetworkManager.getManager().logNetworkCall(url, method, statusCode, startTime, endTime, bytesSent, bytesReceived, traceId, networkCaptureData);
        } else {
            EmbraceLogger.logWarning(String.format("recording of network call for url %s is disabled", url));
        }
    }

    /**
     * Log a failed network call with the given data
     *
     * @param url          Full URL that was called
     * @param method       HTTP method for request
     * @param startTime       Start time represented as unix time on milliseconds.
     * @param endTime         End time represented as unix time on milliseconds.
     * @param errorType    type of network error
     * @param errorMessage detailed message of network error
     * @param traceId      Value of the trace id header, may be null
     * @param networkCaptureData Captured headers and bodies, may be null
     * @throws InterruptedException if the thread waiting for log is interrupted
     */
    synchronized void logNetworkError(String url, HttpMethod method, long startTime, long endTime, String errorType, String errorMessage,
                                      String traceId, NetworkCaptureData networkCaptureData) throws InterruptedException {
        if (shouldRecordNetworkRequest(url)) {
            NetworkManager.getManager().logNetworkError(url, method, startTime, endTime, errorType, errorMessage, traceId, networkCaptureData);
        } else {
            EmbraceLogger.logWarning(String.format("recording of network call for url %s is disabled", url));
        }
    }

    /**
     * Saves all the current ongoing stories to persistent storage. Useful for recovering story information after a crash has happened.
     */
    private synchronized void updateUnfinishedStoriesLog()
            throws EmbraceSdkException {
        // This writes the whole activeStories map every time, not just the change.
        FileUtils.saveMapToFile(activeStories, FileCache.ACTIVE_STORIES);
    }

    /**
     * Add embrace environment level specific data to the Embrace event.
     *
     * @param event Embrace event currently being returned to the server
     */
    private void addMetadataPayloadsToEvent(final EmbraceEvent event, final EmbraceEvent startEvent) {
        // Start and log events carry device, telephony and app info. Late, end and interrupt
        // events carry performance data for the window since their start event. Crashes carry
        // device and app info without telephony. Every event type gets the user payload below.
        switch (event.getType()) {
            case INFO_LOG:
            case ERROR_LOG:
            case WARNING_LOG:
            case START:
                event.addPayload(device.getDeviceInfoJsonObject(), "d");
                event.addPayload(device.getTelephonyInfo(), "tl");
                event.addPayload(device.getAppInfoJsonObject(), "a");
                break;
            case LATE:
            case END:
            case INTERRUPT:
                addPerformanceMetadataToEvent(event, startEvent);
                break;
            case CRASH:
                event.addPayload(device.getDeviceInfoJsonObject(), "d");
                event.addPayload(device.getAppInfoJsonObject(), "a");
                break;
        }

        event.addPayload(User.getInstance().toJsonObject(), "u");
    }

    /**
     * Add environment performance data like memory samples, battery level, etc, to the Embrace event.
     *
     * @param event      Embrace event currently being returned to the server
     * @param startEvent Start event to compare with, if applicable
     */
    private void addPerformanceMetadataToEvent(final EmbraceEvent event, final EmbraceEvent startEvent) {
        // Performance data needs a start event with a timestamp, because every sample list below
        // is bounded by the interval from the start event to this event.
        if (startEvent == null || startEvent.getTimestamp() == null) {
            EmbraceLogger.logError("can't calculate performance data without start event");
        } else {
            JSONObject performance = new JSONObject();
            try {
                //set all the metadata payloads for the event
                performance.put("bt", PowerManager.getManager().getBatteryLevel());
                performance.put("ds", device.getSystemMemoryAsJson());

                JSONArray memorySamplesJsonArray = new JSONArray();
                // Every list below is filtered to the same interval, from the start event's
                // timestamp to this event's timestamp.
                List<MemorySample> memorySamples = MemoryManager.getManager().getMemorySamplesWithinInterval(startEvent.getTimestamp(), event.getTimestamp());
                for (MemorySample memorySample : memorySamples) {
                    memorySamplesJsonArray.put(memorySample.toJson());
                }
                performance.put("me", memorySamplesJsonArray);

                List<SystemEvent> lowMemoryWarnings = MemoryManager.getManager().getMemoryWarningsWithinInterval(startEvent.getTimestamp(), event.getTimestamp());
                JSONArray lowMemoryPayload = new JSONArray();
                for (SystemEvent systemEvent : lowMemoryWarnings) {
                    lowMemoryPayload.put(systemEvent.toJson());
                }
                performance.put("mw", lowMemoryPayload);

                JSONArray chargingIntervalsJsonArray = new JSONArray();
                List<IntervalMeasurement> chargingIntervals = PowerManager.getManager().getChargingIntervalsBetween(startEvent.getTimestamp(), event.getTimestamp());
                for (IntervalMeasurement embInterval : chargingIntervals) {
                    chargingIntervalsJsonArray.put(embInterval.getServerPayload());
                }
                performance.put("bc", chargingIntervalsJsonArray);

                JSONArray powerSaveModeIntervalsJsonArray = new JSONArray();
                List<IntervalMeasurement> powersaveModeIntervals = PowerManager.getManager().getPowerSaveModeIntervalsBetween(startEvent.getTimestamp(), event.getTimestamp());
                for (IntervalMeasurement embInterval : powersaveModeIntervals) {
                    powerSaveModeIntervalsJsonArray.put(embInterval.getServerPayload());
                }
                performance.put("lp", powerSaveModeIntervalsJsonArray);

                JSONArray criticalCPUIntervalsPayload = new JSONArray();
                List<IntervalMeasurement> criticalIntervals = ProcessManager.getManager().getCriticalIntervalsBetweenWithDuration(startEvent.getTimestamp(), event.getTimestamp());
                for (IntervalMeasurement embInterval : criticalIntervals) {
                    criticalCPUIntervalsPayload.put(embInterval.getServerPayload());
                }
                performance.put("cp", criticalCPUIntervalsPayload);

                List<IntervalMeasurement> networkIntervals = NetworkManager.getManager().getReachabilityIntervalsBetween(startEvent.getTimestamp(), event.getTimestamp());
                JSONArray networkPayload = new JSONArray();
                for (IntervalMeasurement interval : networkIntervals) {
                    networkPayload.put(interval.getServerPayload());
                }
                performance.put("ns", networkPayload);

                List<NetworkCall> networkCalls = NetworkManager.getManager().getRequestsBetween(startEvent.getTimestamp(), event.getTimestamp());
                JSONArray netcallsPayload = new JSONArray();
                for (NetworkCall networkCall : networkCalls) {
                    netcallsPayload.put(networkCall.toJson());
                }
                performance.put("nr", netcallsPayload);
            } catch (JSONException e) {
                // If any put fails, the whole performance payload is dropped instead of being sent
                // partly filled.
                performance = null;
            }
            event.addPayload(performance, "p");
        }
    }

    /**
     * Adds a stacktrace to the Embrace event.
     *
     * @param stackTraces stack trace as a string
     * @param event       embrace event we are adding it to
     */
    private void addStackTrace(List<String> stackTraces, EmbraceEvent event) {
        JSONObject jsonObject = new JSONObject();

        JSONArray stackTracesJsonArray = new JSONArray();
        // Each trace string becomes one array element, in the order the list gives them.
        for (String stackTrace : stackTraces) {
            stackTracesJsonArray.put(stackTrace);
        }

        try {
            jsonObject.put("tt", stackTracesJsonArray);
        } catch (JSONException e) {
            jsonObject = null;
        }

        event.addPayload(jsonObject, "sk");
    }

    /**
     * Builds the internal key for an event from its name and optional identifier.
     *
     * @param eventName
     * @param identifier
     * @return a valid and unique internal Embrace event key (private)
     */
    private String getInternalEventKey(String eventName, String identifier) {
        // An identifier turns the key into name#identifier. For example, "checkout" with "user1"
        // gives "checkout#user1". A null or empty identifier gives the bare name, so all
        // unidentified starts of one name share a single key.
        return (TextUtils.isEmpty(identifier)) ? eventName : String.format("%s%s%s", eventName, EmbracePrivateConstants.EVENT_INTERNAL_NAME_DELIMITER, identifier);
    }

    /**
     * Get the event name from the internal key created for the given event.
     *
     * @param internalEventKey
     * @return the event name part of the key
     */
    String getEventNameFromInternalKey(String internalEventKey) {
        // This returns everything before the first '#'. For example, "checkout#user1" gives
        // "checkout", and a key without '#' comes back unchanged.
        String[] splittedArray = internalEventKey.split(EmbracePrivateConstants.EVENT_INTERNAL_NAME_DELIMITER);
        return splittedArray[0];
    }

    /**
     * Get LateEvent threshold for event associated with eventName, falls back to DEFAULT threshold
     * If the eventName has no associated value 5000milliseconds is returned
     *
     * @param eventName used for fetching the event threshold
     * @return the found value or fallback values
     */
    private Long getLateThresholdForEventWithName(String eventName) {
        if (eventLateThresholds == null || eventName == null) {
            // cache values haven't been set or found
            return EmbracePrivateConstants.DEFAULT_EVENT_LATE_THRESHOLD_IN_MILLISECONDS;
        }
        // Thresholds are looked up in this order: the exact event name, then the "_default" entry,
        // then 5000 ms. A null map or a null name goes straight to 5000 ms.
        Long lateThreshold = eventLateThresholds.get(eventName);
        if (lateThreshold != null) {
            return lateThreshold;
        }
        //Default threshold
        lateThreshold = eventLateThresholds.get(EmbracePrivateConstants.CONFIG_LIMITS_DEFAULT_KEY);
        if (lateThreshold != null) {
            return lateThreshold;
        }
        return EmbracePrivateConstants.DEFAULT_EVENT_LATE_THRESHOLD_IN_MILLISECONDS;
    }

    private synchronized void sendLateEventForIdentifier(String identifier) throws EmbraceSdkException {
        if (identifier == null) {
            EmbraceLogger.logError("can't fire late message for event with null identifier");
        } else if (!shouldRecordEvents()) {
            EmbraceLogger.logInfo(String.format("sdk is disabled, ignoring late event %s", identifier));
            removeTimer(identifier);
        } else if (!shouldRecordMessageType(MessageType.EVENT)) {
            EmbraceLogger.logWarning(String.format("event type is disabled, ignoring late event %s", identifier));
            removeTimer(identifier);
        } else {
            // A missing start event means the event already ended. endEvent removed it and its
            // timer, so there is nothing left to cancel here.
            EmbraceEvent event = events.get(identifier);
            if (event == null) {
                EmbraceLogger.logError(String.format("can't fire late message for event %s: start event not found", identifier));
            } else if (!shouldRecordEventWithName(event.getName())) {
                EmbraceLogger.logWarning(String.format("event is disabled, ignoring late event %s", event.getName()));
                removeTimer(identifier);
            } else if (event.isLate()) {
                removeTimer(identifier);
            } else {
                EmbraceLogger.logInfo(String.format("event %s is late, sending late message", identifier));
                String eventName = getEventNameFromInternalKey(identifier);
                EmbraceEvent lateEvent = new EmbraceEvent(EmbraceEvent.Type.LATE, eventName, event.getStoryId());
                lateEvent.setSessionId(SessionManager.manager.getCurrentSessionId());
                lateEvent.updateWithStartTime(event.getTimestamp());

                addMetadataPayloadsToEvent(lateEvent, event);

                boolean screenshotTaken = false;
                // A late screenshot needs both the story to allow screenshots (set at start) and
                // the event name to be outside the disabled screenshot pattern.
                if (shouldTakeScreenshotForStory(event.getStoryId()) && shouldTakeScreenshotForEvent(event.getName())) {
                    screenshotTaken = SessionManager.manager.triggerEventSnapshot(lateEvent.getStoryId(), SessionManager.EmbScreenshotReason.MOMENT_LATE);
                    removeObjectWithKey(event.getStoryId(), MapResource.SCREENSHOTS);
                }

                lateEvent.setScreenshotTaken(screenshotTaken);
                EmbraceServer.getInstance().sendEvent(lateEvent, null);
                event.setLate(true);

                removeTimer(identifier);
            }
        }
    }

    /**
     * Remove an object with a given string key from the internal dictionary. Keys can be obtained via getInternalEvenKey() etc.
     *
     * @param key String key for the given object
     */
    private synchronized void removeObjectWithKey(String key, MapResource mapResource) {
        if (key == null) {
            EmbraceLogger.logError("can't remove object with null key from shared dictinary");
        } else {
            switch (mapResource) {
                case EVENTS:
                    events.remove(key);
                    break;
                case ACTIVE_STORIES:
                    activeStories.remove(key);
                    break;
                case LATE_TIMERS:
                    eventLateTimers.remove(key);
                    break;
                case SCREENSHOTS:
                    disallowScreenshotStoryIds.remove(key);
                    break;
            }
        }
    }

    /**
     * Add an object with a given string key from the internal dictionary. Keys can be obtained via getInternalEvenKey() etc.
     *
     * @param object
     * @param key     String key to add the object to.
     */
    private synchronized void addObjectWithKey(Object object, String key, MapResource mapResource) {
        if (key == null) {
            EmbraceLogger.logError("can't remove object with null key from shared dictinary");
        } else {
            switch (mapResource) {
                case EVENTS:
                    events.put(key, (EmbraceEvent) object);
                    break;
                case ACTIVE_STORIES:
                    activeStories.put(key, (String) object);
                    break;
                case LATE_TIMERS:
                    eventLateTimers.put(key, (Future) object);
                    break;
                case SCREENSHOTS:
                    disallowScreenshotStoryIds.add((String) object);
                    break;
            }
        }
    }

    /**
     * Cancels a currently running timer for an event, with the event's key.
     *
     * @param identifier Unique key or event name to cancel the timer for
     */
    private synchronized void removeTimer(String identifier) {
        // A missing timer is not an error here; late, end and skip paths may each call this for
        // the same key.
        Future lateTimer = eventLateTimers.get(identifier);
        if (lateTimer != null) {
            lateTimer.cancel(true);
            removeObjectWithKey(identifier, MapResource.LATE_TIMERS);
        }
    }

    /**
     * @return cutoff, in milliseconds, of what counts as a "problematic" network latency
     */
    int getProblematicRequestLatency() {
        return EmbracePrivateConstants.DEFAULT_SLOW_REQUEST_THRESHOLD_IN_MILLISECONDS;
    }

    /**
     * @param throwable processes a given unhandled throwable
     */
    synchronized void processAndSendCrash(Throwable throwable) throws EmbraceSdkException {
        // Deduplication is by set membership. Throwables are only added to this set, never
        // removed, so a throwable already in it is not reported again for the life of the process.
        // This covers an exception rethrown by an uncaught exception handler.
        if (!pendingThrowables.contains(throwable)) {
            pendingThrowables.add(throwable);
            sendCrashReportWithData(throwable);
            SessionManager.manager.saveSessionAfterCrash();
        }
    }


    /**
     * Sends an event to the server indicating the app had crashed
     *
     * @param throwable Throwable that caused the crash
     * @throws EmbraceSdkException
     */
    void sendCrashReportWithData(Throwable throwable) throws EmbraceSdkException {

        EmbraceEvent crash = new EmbraceEvent(EmbraceEvent.Type.CRASH, EmbracePrivateConstants.EVENT_CRASH_NAME);
        crash.setSessionId(SessionManager.manager.getCurrentSessionId());
        // A crash is tied to every story still active: their ids are joined with commas, and no
        // active stories gives an empty story id.
        crash.setStoryId(TextUtils.join(",", activeStories.keySet()));

        JSONObject crashObj = getCrashEventPayload(throwable);
        if (crashObj != null) {
            crash.addPayload(crashObj, "cr");
        }
        addMetadataPayloadsToEvent(crash, null);
        EmbraceServer.getInstance().sendEvent(crash, null);
    }

    /**
     * @param throwable creates a crash payload to send to the API
     * @return stack containing the throwable causes wrapped in EmbraceException objects
     */
    Stack<EmbraceException> getCrashPayload(Throwable throwable) {
        Stack<EmbraceException> embraceExceptions = new Stack<>();
        Throwable causedBy = throwable;
        while (causedBy != null) {

            // This stops the walk when a throwable reports itself as its own cause; otherwise the
            // loop would never end.
            if (causedBy.equals(causedBy.getCause())) {
                break;
            }

            EmbraceException embraceException = new EmbraceException();
            List<String> stackTraceList = new ArrayList<>();

            String name = "";
            if (causedBy.getClass() != null && causedBy.getClass().getName() != null) {
                name = causedBy.getClass().getName().trim();
            }

            embraceException.setExceptionName(name);
            embraceException.setExceptionMessage(causedBy.getMessage() != null ? causedBy.getMessage().trim() : "");

            for (StackTraceElement stackTrace : causedBy.getStackTrace()) {
                stackTraceList.add(stackTrace.toString().trim());
            }

            embraceException.setExceptionStackTrace(stackTraceList);
            // Throwables are pushed outermost first. Popping in getCrashEventPayload therefore
            // emits the innermost cause first. For example, A caused by B caused by C is pushed as
            // A, B, C and serialized as [C, B, A].
            embraceExceptions.push(embraceException);

            causedBy = causedBy.getCause();
        }

        return embraceExceptions;
    }

    /**
     * Gets the payload for a throwable to send to the backend.
     *
     * @param throwable Throwable to create a server payload for
     * @return JSON payload for the throwable
     */
    JSONObject getCrashEventPayload(Throwable throwable) {
        JSONArray exceptions = new JSONArray();
        Stack<EmbraceException> embraceExceptions = getCrashPayload(throwable);
        // This drains the stack so the JSON array lists causes innermost first.
        while (!embraceExceptions.empty()) {
            EmbraceException embraceException = embraceExceptions.pop();
            exceptions.put(embraceException.toJson());
        }
        JSONObject crashObject = new JSONObject();
        try {
            // Each crash payload gets a freshly generated random id.
            crashObject.put("id", Uuid.getEmbUuid(UUID.randomUUID().toString()));
            crashObject.put("ex", exceptions);
        } catch (JSONException e) {
            crashObject = null;
        }
        return crashObject;
    }

    boolean isScreenshotsEnabled() {
        return screenshotsEnabled;
    }

    /**
     * Sets the foreground activity for this manager only.
     *
     * @param activity Foreground activity to set. Can be null
     */
    void setForegroundActivity(Activity activity) {
        if (activity != null) {
            // The reference is only replaced when a different activity arrives, so repeated calls
            // with the same activity keep the existing WeakReference.
            if (foregroundActivity == null || !activity.equals(foregroundActivity.get())) {
                foregroundActivity = new WeakReference<>(activity);
            }
        } else {
            foregroundActivity = null;
        }
    }

    /**
     * @return the foreground activity (may be null)
     */
    Activity getForegroundActivity() {
        // This returns null both when no activity was set and when the activity has since been
        // garbage collected.
        return foregroundActivity != null ? foregroundActivity.get() : null;
    }

    /**
     * @return instance to a device object for the SDK
     */
    Device getDevice() {
        return device;
    }

    /**
     * @return instance to a build info object for the SDK
     */
    BuildInfo getBuildInfo() {
        return buildInfo;
    }

    /**
     * @return monitor for observing the health of the SDK
     */
    HealthMonitor getHealthMonitor() {
        return healthMonitor;
    }

    /**
     *
     * @return the pattern for the disabled events/logs
     */
    Pattern getDisabledEventAndLogPattern() {
        return disabledEventAndLogPattern;
    }

    /**
     * Sets the pattern for the disabled events/logs.
     *
     * @param disabledEventAndLogPattern pattern for disabled events/logs
     */
    void setDisabledEventAndLogPattern(Pattern disabledEventAndLogPattern) {
        this.disabledEventAndLogPattern = disabledEventAndLogPattern;
    }

    /**
     * @return the pattern for the disabled url
     */
    Pattern getDisabledUrlPattern() {
        return disabledUrlPattern;
    }

    /**
     * Sets the pattern for the disabled url.
     *
     * @param disabledUrlPattern pattern for disabled urls.
     */
    void setDisabledUrlPattern(Pattern disabledUrlPattern) {
        this.disabledUrlPattern = disabledUrlPattern;
    }

    /**
     * @return returns the pattern for the disabled screenshot url
     */
    Pattern getDisabledScreenshotPattern() {
        return disabledScreenshotPattern;
    }

    /**
     * Set the pattern for the disabled screenshot.
     *
     * @param disabledScreenshotPattern pattern for screenshot disabled
     */
    void setDisabledScreenshotPattern(Pattern disabledScreenshotPattern) {
        this.disabledScreenshotPattern = disabledScreenshotPattern;
    }
}
