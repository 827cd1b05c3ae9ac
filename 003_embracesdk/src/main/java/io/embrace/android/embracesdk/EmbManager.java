/*
 * Holds the SDK's runtime state in one process-wide instance. It reads the API key from the
 * manifest, applies a cached config and then a freshly fetched one, and switches the session,
 * power, memory, process and network managers on or off as the config and the disabled and
 * safe-mode flags require. Calls for logs, user fields and timed start/end events all check
 * shouldRecordEvents first, so nothing is recorded until performStartup marks the SDK initialized,
 * or while it is disabled or in safe mode. Each started event is tracked in shared maps keyed by
 * event key or story id, and a late timer on a single-thread scheduler sends a late event if no
 * matching end arrives in time. Crashes are turned into a chain of exception payloads and sent
 * once per throwable, tagged with the ids of every story still open.
 */
package io.embrace.android.embracesdk;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import io.embrace.android.embracesdk.constants.EmbPrivateConstants;
import io.embrace.android.embracesdk.helpers.EmbFileCache;
import io.embrace.android.embracesdk.helpers.EmbLogLevel;
import io.embrace.android.embracesdk.helpers.EmbUuid;
import io.embrace.android.embracesdk.helpers.EmbraceApiCallback;
import io.embrace.android.embracesdk.helpers.SharedPreferencesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EmbManager {

    /**
     * Log tag used for the startup message in setupApiKey.
     */
    private static final String TAG = "[Embrace]";
    /**
     * Manifest meta-data name that getApiKeyFromManifest reads the API key from.
     */
    private static final String EmbApiKeyMetaData = "io.embrace.android.embracesdk.api.key";

    /**
     * Created when the class loads, so the constructor runs on the first getInstance call and
     * needs the application context to be reachable by then.
     */
    private static final EmbManager singleton = new EmbManager();
    private String apiKey;
    private EmbDevice device;
    /**
     * Set to true only at the end of the enabled branch of performStartup or by reactivateSdk;
     * until then shouldRecordEvents returns false.
     */
    private boolean sdkInitialized;
    /**
     * Starts from the saved config. disableSdk sets it and reactivateSdk clears it, always
     * together with sdkInSafeMode.
     */
    private boolean sdkDisabled;
    /**
     * Starts from the startup state saved by an earlier run, so the SDK comes up in safe mode when
     * that check reports a failed startup.
     */
    private boolean sdkInSafeMode;
    /**
     * Set to true the first time updateConfig applies a config that came from the server.
     */
    private boolean configFetched;
    /**
     * Starts true and is replaced by every config that updateConfig applies.
     */
    private boolean screenshotsEnabled;
    final AppBuildConfig buildConfig;
    /**
     * Start events that have not ended yet, keyed by the internal event key (the name, or
     * name#identifier); endEvent and sendLateEventForIdentifier look events up here.
     */
    private Map<String, EmbEvent> events;
    /**
     * Maps each open story id to its event key. It is written to a file on every change, and its
     * key set becomes the story id of a crash event.
     */
    private Map<String, Serializable> activeStories;
    /**
     * Pending late timers keyed by event key, so that an end, a restart or a late firing can
     * cancel them.
     */
    private Map<String, Future> eventLateTimers;
    /**
     * Late thresholds in milliseconds keyed by event name, with a "_default" entry as the
     * fallback; each applied config replaces the whole map.
     */
    private Map<String, Long> eventLateThresholds;
    /**
     * Story ids whose start asked for no screenshot; a late event for these stories skips the
     * snapshot.
     */
    private Set<String> disallowScreenshotStoryIds;
    /**
     * Static, and set in the constructor: debug builds log at debug level, all other builds at
     * info level.
     */
    static EmbLogLevel logLevel;
    /**
     * A single thread, so late-timer callbacks run one after another; each one also waits for the
     * instance lock through sendLateEventForIdentifier.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
    /**
     * Throwables that have already gone through processAndSendCrash, so passing the same throwable
     * again sends nothing.
     */
    private Set<Throwable> pendingThrowables;
    /**
     * Weak, so keeping the foreground activity here does not stop it from being garbage collected.
     */
    private WeakReference<Activity> foregroundActivity;


    /**
     * Selects which shared collection addObjectWithKey and removeObjectWithKey work on.
     */
    private enum EmbManagerMapResource {
        EmbManagerMapResourceEvents,
        EmbManagerMapResourceActiveStories,
        EmbManagerMapResourceLateTimers,
        EmbManagerMapResourceScreenshots
    }

    /**
     * The entry singleton is fetched before its context is read for the build config. Both flags
     * come from saved state, so a run that saved a disabled config, or that reports a failed
     * startup, begins unable to record. All collections start empty.
     */
    private EmbManager() {
        Embrace.getInstance();
        buildConfig = new AppBuildConfig(Embrace.getContext());
        device = EmbDevice.getInstance();
        sdkDisabled = EmbSystemUtils.getInstance().sdkDisabledFromSavedConfig();
        sdkInSafeMode = EmbSystemUtils.getInstance().sdkStartupFailedLastSession();
        screenshotsEnabled = true;
        if (buildConfig.isDebug()) {
            logLevel = EmbLogLevel.EmbLogLevelDebug;
        } else {
            logLevel = EmbLogLevel.EmbLogLevelInfo;
        }
        events = new HashMap<>();
        activeStories = new HashMap<>();
        disallowScreenshotStoryIds = new HashSet<>();
        eventLateThresholds = new HashMap<>();
        eventLateTimers = new HashMap<>();
        pendingThrowables = new HashSet<>();
    }

    static EmbManager getInstance() {
        return singleton;
    }

    /**
     * Stores the key even when it is null. It returns false for a missing or empty key and leaves
     * it to the caller to stop.
     */
    synchronized boolean setupApiKey() {
        apiKey = getApiKeyFromManifest();
        if (TextUtils.isEmpty(apiKey)) {
            return false;
        }
        Log.d(TAG, String.format("Embrace SDK started successfully with key %s", apiKey));
        return true;
    }

    /**
     * Turns the meta-data value into text with toString, so a value the manifest parsed as a
     * number comes back as its text form. It returns null when there is no meta-data bundle, the
     * key is absent, or the package lookup fails; the lookup failure is logged.
     */
    private String getApiKeyFromManifest() {
        try {
            ApplicationInfo ai = Embrace.getContext()
                                        .getPackageManager()
                                        .getApplicationInfo(Embrace.getContext().getPackageName(), PackageManager.GET_META_DATA);
            Object apiKeyMetadata = ai.metaData != null ? ai.metaData.get(EmbApiKeyMetaData) : null;
            return apiKeyMetadata != null ? apiKeyMetadata.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            EmbLogger.logError("Unable to get api key", e);
        }
        return null;
    }

    String getApiKey() {
        return apiKey;
    }

    /**
     * Order matters here. The background state is read first, and restoreConfig runs before the
     * branch because a cached config can change sdkDisabled and sdkInSafeMode through
     * reactivateSdk or disableSdk. In the enabled path, sdkInitialized is set only after the
     * exception handler is on, and the session start is scheduled last.
     */
    void performStartup() throws EmbraceSdkException {
        boolean inBackground = EmbApplicationStateManager.getManager().isInBackground();
        EmbSystemUtils.getInstance().recordStartupBegun();
        restoreConfig();

        if (!sdkDisabled && !sdkInSafeMode) {
            // The fetch is asynchronous; its result reaches updateConfig later through the
            // callback, and then can disable the SDK after this startup has already run.
            fetchConfig();
            EmbLogger.logInfo("sdk enabled, starting");
            EmbSessionManager.manager.performStartup(inBackground);
            EmbSessionManager.manager.recordColdStart();
            EmbSessionManager.manager.enable();
            EmbSystemUtils.getInstance().updateAppAndUserData();
            EmbSystemUtils.getInstance().recordStartupCompleted();
            EmbExceptionHandler.enable();
            sdkInitialized = true;
            EmbSessionManager.manager.scheduleAndSendSessionStart();
        } else {
            EmbLogger.logWarning("sdk disabled or in safe mode");
            // A launch in the background with the SDK off makes no config request. A foreground
            // launch still asks, so the server config can reactivate the SDK through updateConfig.
            if (!inBackground) { fetchConfig(); }
        }
    }

    /**
     * Only info and error types produce an event; any other type is logged and dropped.
     * stackTraces is iterated in addStackTrace, so it must not be null. Counters in the session
     * manager are updated only after the event is sent.
     */
    synchronized void logMessage(final String message, EmbEvent.EmbEventType type, boolean takeScreenshot, Map properties,
                                 List<String> stackTraces) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logWarning(String.format("sdk is disabled, ignoring message %s", message));
            return;
        }

        EmbEvent logEvent = null;
        switch (type) {
            case EmbEventTypeInfoLog:
                logEvent = new EmbEvent(EmbEvent.EmbEventType.EmbEventTypeInfoLog, message, properties);
                break;
            case EmbEventTypeErrorLog:
                logEvent = new EmbEvent(EmbEvent.EmbEventType.EmbEventTypeErrorLog, message, properties);
                break;
            default:
                EmbLogger.logWarning("received log message of unknown type, ignoring");
                break;
        }

        if (logEvent == null) { return; }

        boolean screenshotTaken = false;
        // A snapshot is attempted only on request, and whether it succeeded is recorded on the
        // event.
        if (takeScreenshot) {
            screenshotTaken = EmbSessionManager.manager.triggerEventSnapshot(logEvent.getStoryId(),
                                                                             EmbSessionManager.EmbScreenshotReason.LOG);
        }

        logEvent.setScreenshotTaken(screenshotTaken);
        logEvent.setSessionId(EmbSessionManager.manager.getCurrentSessionId());
        addStackTrace(stackTraces, logEvent);
        addMetadataPayloadsToEvent(logEvent, null);
        EmbServer.getInstance().sendEvent(logEvent, null);

        if (type == EmbEvent.EmbEventType.EmbEventTypeInfoLog) {
            EmbSessionManager.manager.recordInfoLog(logEvent.getStoryId());
        } else if (type == EmbEvent.EmbEventType.EmbEventTypeErrorLog) {
            EmbSessionManager.manager.recordErrorLog(logEvent.getStoryId());
        }
    }

    /**
     * Each user setter below uses the same gate: nothing changes until startup has completed, or
     * while the SDK is disabled or in safe mode.
     */
    synchronized void setUserIdentifier(String identifier) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logWarning("sdk is disabled, ignoring user identifier update");
            return;
        }

        EmbUser.getInstance().updateInternalIdentifier(identifier, EmbSystemUtils.getInstance());
    }

    synchronized void setUserEmailAddress(String emailAddress) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logWarning("sdk is disabled, ignoring user email address update");
            return;
        }

        EmbUser.getInstance().updateEmailAddress(emailAddress, EmbSystemUtils.getInstance());
    }

    synchronized void setUserIsPayer(boolean payer) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logWarning("sdk is disabled, ignoring user payer update");
            return;
        }

        EmbUser.getInstance().updatePayingUser(payer, EmbSystemUtils.getInstance());
    }

    synchronized void setUserPersona(String persona) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logWarning("sdk is disabled, ignoring user persona update");
            return;
        }

        EmbUser.getInstance().setPersona(persona, EmbSystemUtils.getInstance());
    }

    synchronized void removeUserPersona(String persona) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logWarning("sdk is disabled, ignoring user persona update");
            return;
        }

        EmbUser.getInstance().removePersona(persona, EmbSystemUtils.getInstance());
    }

    /**
     * A username one character over EmbUsernameMaximumAllowedLength loses its last character. A
     * null username skips the length check and goes to updateUsername unchanged.
     */
    synchronized void setUsername(final String username) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logWarning("sdk is disabled, ignoring username update");
            return;
        }
        if (username != null && username.length() > EmbPrivateConstants.EmbUsernameMaximumAllowedLength) {
            EmbLogger.logWarning(String.format(Locale.getDefault(),
                                               "username %s is longer than maximum allowed length of %d; it will be truncated",
                                               username, EmbPrivateConstants.EmbUsernameMaximumAllowedLength));
            String truncatedUsername = username.substring(0, EmbPrivateConstants.EmbUsernameMaximumAllowedLength);
            EmbUser.getInstance().updateUsername(truncatedUsername, EmbSystemUtils.getInstance());
        } else {
            EmbUser.getInstance().updateUsername(username, EmbSystemUtils.getInstance());
        }
    }

    String getEmbraceVersionString() {
        return "2.0.3";
    }

    /**
     * Returns false on a first run when no previous version was saved, and true only when a saved
     * version differs from the current one. It calls equals on the current version, so that value
     * must not be null.
     */
    boolean isAppUpdated() {
        String currentVersion = device.getAppVersion();
        String cachedVersion = SharedPreferencesUtils.getStringPreference(Embrace.getContext(), EmbSystemUtils.EmbPreviousAppVersionKey);
        return cachedVersion != null && !currentVersion.equals(cachedVersion);
    }

    /**
     * Same rule as isAppUpdated, applied to the operating system version.
     */
    boolean osUpdated() {
        String osVersion = device.getOperatingSystemVersion();
        String cachedVersion = SharedPreferencesUtils.getStringPreference(Embrace.getContext(), EmbSystemUtils.EmbPreviousOsVersionKey);
        return cachedVersion != null && !osVersion.equals(cachedVersion);
    }

    /**
     * -1 is the default used when no install date was saved, and it makes the result false.
     * Otherwise the check is inclusive, so exactly DAY_IN_MS after install still counts as the
     * first day.
     */
    boolean isFirstDay() {
        long installDate = SharedPreferencesUtils.getLongPreference(Embrace.getContext(), EmbSystemUtils.EmbInstallDateKey, -1);
        if (installDate == -1) { return false; }

        return Calendar.getInstance().getTimeInMillis() - installDate <= EmbSystemUtils.DAY_IN_MS;
    }

    /**
     * All three conditions must hold; disableSdk alone is enough to stop recording even after a
     * full startup.
     */
    boolean shouldRecordEvents() {
        return !sdkDisabled && !sdkInSafeMode && sdkInitialized;
    }

    boolean isSdkInitialized() {
        return sdkInitialized;
    }

    /**
     * Allowed unless the story's start event was created with takeScreenshot false.
     */
    private boolean shouldTakeScreenshotForStory(String storyId) {
        return !disallowScreenshotStoryIds.contains(storyId);
    }

    /**
     * Saves the enabled flag through systemUtils, then replaces thresholds and the screenshot
     * flag. It switches state only on a real change: off and now enabled reactivates, on and now
     * disabled deactivates, and anything else leaves the flags alone. Only server configs are
     * cached, so applying the restored cache does not write it back.
     */
    private synchronized void updateConfig(EmbSdkConfig sdkConfig, boolean fromServer) throws EmbraceSdkException {
        if (fromServer && !configFetched) {
            configFetched = true;
        }

        EmbSystemUtils systemUtils = EmbSystemUtils.getInstance();

        // disable or enable sdk from config
        systemUtils.setSdkDisabled(!sdkConfig.isEnabled(systemUtils));
        // Can replace the map with whatever the config returns; getLateThresholdForEventWithName
        // falls back to the default constant when it is null.
        eventLateThresholds = sdkConfig.getEventLimits();
        screenshotsEnabled = sdkConfig.isScreenshotsEnabled();

        if (fromServer) {
            // update user personas from config
            EmbUser.getInstance().updateServerPersonas(sdkConfig.getAppPersonas(), EmbSystemUtils.getInstance());
        }

        if ((sdkDisabled || sdkInSafeMode) && sdkConfig.isEnabled(systemUtils)) {
            reactivateSdk();
        } else if (!sdkDisabled && !sdkInSafeMode && !sdkConfig.isEnabled(systemUtils)) {
            disableSdk();
        }

        if (fromServer) {
            cacheConfig(sdkConfig);
        }
    }

    /**
     * Asynchronous. A successful response also records startup as completed, which counts as a
     * finished startup even when the SDK stayed disabled. Parse or apply failures are rethrown as
     * EmbraceSdkException to whatever invokes onSuccess. Error and exception callbacks are only
     * logged, so the current config stays in effect.
     */
    private void fetchConfig() throws EmbraceSdkException {
        EmbServer.getInstance().fetchConfigurationCompletion(new EmbraceApiCallback() {
            @Override
            public void onSuccess(String response) throws EmbraceSdkException {
                EmbSystemUtils.getInstance().recordStartupCompleted();
                try {
                    updateConfig(new EmbSdkConfig(new JSONObject(response)), true);
                } catch (JSONException e) {
                    String msg = "Failed to create the config object: %s";
                    EmbLogger.logError(msg, e);
                    e.printStackTrace();
                    throw new EmbraceSdkException(msg, e);
                } catch (Exception e) {
                    String msg = "An exception was thrown while attempting to update the SDK config: %s";
                    EmbLogger.logError(msg, e);
                    e.printStackTrace();
                    throw new EmbraceSdkException(msg, e);
                }
            }

            @Override
            public void onError(String error, int statusCode) {
                EmbLogger.logError(String.format("error fetching config: %s", error));
            }

            @Override
            public void onException(Exception e) {
                EmbLogger.logError(String.format("error fetching config: %s", e.getLocalizedMessage()));
            }
        });
    }

    /**
     * Reads the cache file into an array sized to its length. A missing file reports length 0,
     * then FileInputStream throws FileNotFoundException, which is logged at info level and leaves
     * the state unchanged. Invalid JSON is rethrown, so performStartup stops before its
     * enabled/disabled branch.
     */
    private synchronized void restoreConfig() throws EmbraceSdkException {
        File file = new File(Embrace.getContext().getFilesDir(), EmbFileUtils.getPathForCache(EmbFileCache.EmbFileCacheConfig).getLastPathSegment());
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        FileInputStream in = null;

        try {
            in = new FileInputStream(file);
            in.read(bytes);
            JSONObject configJson = new JSONObject(new String(bytes));
            if (configJson != null) {
                updateConfig(new EmbSdkConfig(configJson), false);
            }
        } catch (IOException e) {
            EmbLogger.logInfo("no cached config data found in cache");
        } catch (JSONException e) {
            EmbLogger.logError("error creating config object", e);
            throw new EmbraceSdkException("error creating config object", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    EmbLogger.logError("error closing output stream", e);
                    throw new EmbraceSdkException("error closing output stream", e);
                }
            }
        }
    }

    /**
     * Overwrites the same file that restoreConfig reads, as the UTF-8 bytes of
     * encodeObjectForSaving. Open, write and close failures are each logged and rethrown.
     */
    private synchronized void cacheConfig(EmbSdkConfig config) throws EmbraceSdkException {
        File file = new File(Embrace.getContext().getFilesDir(), EmbFileUtils.getPathForCache(EmbFileCache.EmbFileCacheConfig).getLastPathSegment());
        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(file);
            stream.write(config.encodeObjectForSaving().getBytes("UTF-8"));
        } catch (FileNotFoundException e) {
            EmbLogger.logError("error openning file", e);
            throw new EmbraceSdkException("error openning file", e);
        } catch (IOException e) {
            EmbLogger.logError("error saving output stream", e);
            throw new EmbraceSdkException("error saving output stream", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    EmbLogger.logError("error closing output stream", e);
                    throw new EmbraceSdkException("error closing output stream", e);
                }
            }
        }
    }

    /**
     * Sets both flags, so shouldRecordEvents stays false until reactivateSdk even though
     * sdkInitialized is unchanged.
     */
    void disableSdk() {
        EmbLogger.logWarning("disabling sdk");
        sdkDisabled = true;
        sdkInSafeMode = true;
        deactivateDataManagers();
    }

    /**
     * Marks the SDK initialized even if performStartup never reached its enabled branch. It sends
     * a session start, then asks the managers to start, and activateDataManagers can still refuse.
     */
    void reactivateSdk() {
        EmbLogger.logInfo("reactivating sdk");
        sdkDisabled = false;
        sdkInSafeMode = false;
        sdkInitialized = true;
        EmbSessionManager.manager.sendSessionStartAfterReactivating();
        activateDataManagers();
    }

    /**
     * Checks the flag that updateConfig saved through setSdkDisabled rather than the in-memory
     * flags, so the managers stay off when the saved config disables the SDK.
     */
    void activateDataManagers() {
        boolean sdkDisabledFromSavedConfig = EmbSystemUtils.getInstance().sdkDisabledFromSavedConfig();
        if (!sdkDisabledFromSavedConfig) {
            EmbSessionManager.manager.enable();
            EmbPowerManager.getManager().onSdkStatusChanged(true);
            EmbMemoryManager.getManager().onManagerStatusChanged(true);
            EmbProcessManager.getManager().onManagerStatusChanged(true);
            EmbNetworkManager.getManager().enable();
        } else {
            EmbLogger.logWarning("Sdk disabled in config, won't reactivate.");
        }
    }

    /**
     * Passes the saved disabled flag to the session manager, so it can tell a config-driven
     * shutdown apart from other shutdowns.
     */
    void deactivateDataManagers() {
        EmbSessionManager.manager.disable(EmbSystemUtils.getInstance().sdkDisabledFromSavedConfig());
        EmbPowerManager.getManager().onSdkStatusChanged(false);
        EmbMemoryManager.getManager().onManagerStatusChanged(false);
        EmbProcessManager.getManager().onManagerStatusChanged(false);
        EmbNetworkManager.getManager().disable();
    }

    /**
     * Process monitoring is turned on at every start and turned off by endEvent once no story is
     * open. The same name with different identifiers gives separate events that can overlap.
     */
    synchronized void startEvent(final String name, final String identifier, boolean takeScreenshot, Map properties)
            throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logInfo(String.format("sdk is disabled, ignoring start event %s", name));
            return;
        }
        // Runs before the key and event are built, so sampling is active from the moment the event
        // is timestamped.
        EmbProcessManager.getManager().onManagerStatusChanged(true);

        final String eventId = getInternalEventKey(name, identifier);
        EmbEvent startEvent = new EmbEvent(EmbEvent.EmbEventType.EmbEventTypeStart, eventId, properties);

        startEvent.setSessionId(EmbSessionManager.manager.getCurrentSessionId());
        // A second start with the same key replaces the stored event, and ends the earlier
        // start's timer and story.
        EmbEvent previousStartEvent = events.get(eventId);
        if (previousStartEvent != null) {
            removeTimer(eventId);
            activeStories.remove(previousStartEvent.getStoryId());
            disallowScreenshotStoryIds.remove(previousStartEvent.getStoryId());
        }
        // The start event is stored before its timer is scheduled, so the late handler can find it
        // by eventId.
        events.put(eventId, startEvent);
        activeStories.put(startEvent.getStoryId(), eventId);

        if (!takeScreenshot) {
            disallowScreenshotStoryIds.add(startEvent.getStoryId());
        }

        // Written after the maps change, so the saved file already includes this story.
        updateUnfinishedStoriesLog();
        // Looked up by the plain name rather than the event key, so every identifier of one name
        // shares a threshold.
        Long lateThresholdInMilliseconds = getLateThresholdForEventWithName(name);
        startEvent.setLateThreshold(lateThresholdInMilliseconds);
        // Scheduled while this method holds the lock; the callback takes the same lock, so even a
        // zero threshold fires only after this method returns.
        Future lateTimer = executorService.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    sendLateEventForIdentifier(eventId);
                } catch (EmbraceSdkException e) {
                    EmbLogger.logError(String.format("Error sending late event with identifier %s with error", eventId), e);
                }
            }
        }, lateThresholdInMilliseconds, TimeUnit.MILLISECONDS);
        // Stored under the event key so that endEvent, a later start, or the late handler can
        // cancel it.
        addObjectWithKey(lateTimer, eventId, EmbManagerMapResource.EmbManagerMapResourceLateTimers);

        addMetadataPayloadsToEvent(startEvent, null);
        EmbServer.getInstance().sendEvent(startEvent, null);
        EmbSessionManager.manager.recordNewStory(startEvent.getStoryId());
    }

    /**
     * Looks up the start by the same key as startEvent. An end with no start is logged and
     * ignored. An end after a late event is still sent. The end carries the start's story id and
     * start time, so its performance window runs from start to end.
     */
    synchronized void endEvent(final String name, String identifier) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logInfo(String.format("sdk is disabled, ignoring end event %s", name));
            return;
        }

        final String eventId = getInternalEventKey(name, identifier);
        EmbEvent startEvent = events.get(eventId);
        if (startEvent == null) {
            EmbLogger.logError(String.format("no start event found for end event with name: %s identifier: %s",
                                             name, identifier));
            return;
        }

        EmbEvent endEvent = new EmbEvent(EmbEvent.EmbEventType.EmbEventTypeEnd, eventId, startEvent.getStoryId());
        endEvent.setSessionId(EmbSessionManager.manager.getCurrentSessionId());
        endEvent.updateWithStartTime(startEvent.getTimestamp());
        addMetadataPayloadsToEvent(endEvent, startEvent);
        EmbServer.getInstance().sendEvent(endEvent, null);
        // Cleanup comes after sending because addMetadataPayloadsToEvent needs startEvent; the
        // timer is cancelled last, and a late callback waiting on the lock then finds no event.
        events.remove(eventId);
        activeStories.remove(startEvent.getStoryId());
        disallowScreenshotStoryIds.remove(startEvent.getStoryId());
        updateUnfinishedStoriesLog();
        removeTimer(eventId);
        // Closes the process monitoring that startEvent opened, once the last open story ends.
        if (activeStories.size() == 0) { EmbProcessManager.getManager().onManagerStatusChanged(false); }
    }

    /**
     * Passes the call straight to the network manager without checking shouldRecordEvents.
     */
    synchronized void logNetworkCall(String url, String httpMethod, int statusCode, long startTime, long endTime,
                                     long bytesSent, long bytesReceived) throws InterruptedException {
        EmbNetworkManager.getManager().logNetworkCall(url, httpMethod, statusCode, startTime, endTime, bytesSent, bytesReceived);
    }

    /**
     * Rewrites the whole file from activeStories on every start and end, so the file always
     * mirrors the stories still open.
     */
    private synchronized void updateUnfinishedStoriesLog() throws EmbraceSdkException {
        EmbFileUtils.saveMapToFile(activeStories, EmbFileCache.EmbFileCacheActiveStories);
    }

    /**
     * Start and log events get device, telephony and app info. Late, end and interrupt events get
     * a performance window, which needs startEvent. Crash events get device and app info. Every
     * type, including unlisted ones, gets the user payload.
     */
    private void addMetadataPayloadsToEvent(EmbEvent event, EmbEvent startEvent) {
        switch (event.getType()) {
            case EmbEventTypeInfoLog:
            case EmbEventTypeErrorLog:
            case EmbEventTypeStart:
                event.addPayload(EmbDevice.getInstance().getDeviceInfoJsonObject(), "d");
                event.addPayload(EmbDevice.getInstance().getTelephonyInfo(), "tl");
                event.addPayload(EmbDevice.getInstance().getAppInfoJsonObject(), "a");
                break;
            case EmbEventTypeLate:
            case EmbEventTypeEnd:
            case EmbEventTypeInterrupt:
                addPerformanceMetadataToEvent(event, startEvent);
                break;
            case EmbEventTypeCrash:
                event.addPayload(EmbDevice.getInstance().getDeviceInfoJsonObject(), "d");
                event.addPayload(EmbDevice.getInstance().getAppInfoJsonObject(), "a");
                break;
            default:
                break;
        }

        event.addPayload(EmbUser.getInstance().toJsonObject(), "u");
    }

    /**
     * Each list is limited to the window from the start event's timestamp to this event's
     * timestamp. Any JSONException discards the whole object, and addPayload then receives null.
     * With no start or no start timestamp nothing is added; the case is only logged.
     */
    private void addPerformanceMetadataToEvent(EmbEvent event, EmbEvent startEvent) {
        if (startEvent == null || startEvent.getTimestamp() == null) {
            EmbLogger.logError("can't calculate performance data without start event");
        } else {
            JSONObject performance = new JSONObject();
            try {
                // The battery level is taken when this event is built, not at the start.
                performance.put("bt", EmbPowerManager.getManager().getBatteryLevel());
                performance.put("ds", EmbDevice.getInstance().getSystemMemoryAsJson());

                JSONArray memorySamplesJsonArray = new JSONArray();
                List<EmbMemorySample> memorySamples = EmbMemoryManager.getManager()
                                                                      .getMemorySamplesWithinInterval(startEvent.getTimestamp(),
                                                                                                      event.getTimestamp());
                for (EmbMemorySample memorySample : memorySamples) {
                    memorySamplesJsonArray.put(memorySample.toJson());
                }
                performance.put("me", memorySamplesJsonArray);

                List<EmbSystemEvent> lowMemoryWarnings = EmbMemoryManager.getManager()
                                                                         .getMemoryWarningsWithinInterval(startEvent.getTimestamp(),
                                                                                                          event.getTimestamp());
                JSONArray lowMemoryPayload = new JSONArray();
                for (EmbSystemEvent systemEvent : lowMemoryWarnings) {
                    lowMemoryPayload.put(systemEvent.toJson());
                }
                performance.put("mw", lowMemoryPayload);

                JSONArray chargingIntervalsJsonArray = new JSONArray();
                List<EmbInterval> chargingIntervals = EmbPowerManager.getManager()
                                                                     .getChargingIntervalsBetween(startEvent.getTimestamp(),
                                                                                                  event.getTimestamp());
                for (EmbInterval embInterval : chargingIntervals) {
                    chargingIntervalsJsonArray.put(embInterval.getServerPayload());
                }
                performance.put("bc", chargingIntervalsJsonArray);

                JSONArray criticalCPUIntervalsPayload = new JSONArray();
                List<EmbInterval> criticalIntervalsBetweenWithDuration = EmbProcessManager.getManager()
                                                                                          .getCriticalIntervalsBetweenWithDuration(
                                                                                                  startEvent.getTimestamp(),
                                                                                                  event.getTimestamp());
                for (EmbInterval embInterval : criticalIntervalsBetweenWithDuration) {
                    criticalCPUIntervalsPayload.put(embInterval.getServerPayload());
                }
                performance.put("cp", criticalCPUIntervalsPayload);

                List<EmbInterval> netInterfaceIntervals = EmbNetworkManager.getManager()
                                                                           .getReachabilityIntervalsBetween(startEvent.getTimestamp(),
                                                                                                            event.getTimestamp());
                JSONArray netInterfacePayload = new JSONArray();
                for (EmbInterval interval : netInterfaceIntervals) {
                    netInterfacePayload.put(interval.getServerPayload());
                }
                performance.put("ns", netInterfacePayload);

                List<EmbNetworkPerformance> networkPerformances = EmbNetworkManager.getManager()
                                                                                   .getRequestsBetween(startEvent.getTimestamp(),
                                                                                                       event.getTimestamp());
                JSONArray netRequestsPayload = new JSONArray();
                for (EmbNetworkPerformance embNetworkPerformance : networkPerformances) {
                    netRequestsPayload.put(embNetworkPerformance.toJson());
                }
                performance.put("nr", netRequestsPayload);
            } catch (JSONException e) {
                performance = null;
            }

            event.addPayload(performance, "p");
        }
    }

    /**
     * Wraps the traces in an array under "tt" in the "sk" payload; an empty list gives an empty
     * array, and a null list fails in the loop.
     */
    private void addStackTrace(List<String> stackTraces, EmbEvent event) {
        JSONObject jsonObject = new JSONObject();
        JSONArray stackTracesJsonArray = new JSONArray();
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
     * ("checkout", "42") gives "checkout#42", while ("checkout", null) or ("checkout", "") gives
     * "checkout".
     */
    private String getInternalEventKey(String eventName, String identifier) {
        if (TextUtils.isEmpty(identifier)) {
            return eventName;
        }
        return String.format("%s%s%s", eventName, "#", identifier);
    }

    /**
     * Lookup order is the exact name, then the "_default" entry, then
     * EmbDefaultEventLateThresholdInMilliseconds. A null map or a null name goes straight to the
     * constant.
     */
    private Long getLateThresholdForEventWithName(String eventName) {
        if (eventLateThresholds == null || eventName == null) { return EmbPrivateConstants.EmbDefaultEventLateThresholdInMilliseconds; }
        Long threshold;
        threshold = eventLateThresholds.get(eventName);
        if (threshold != null) { return threshold; }
        threshold = eventLateThresholds.get("_default");
        return threshold != null ? threshold : EmbPrivateConstants.EmbDefaultEventLateThresholdInMilliseconds;
    }

    /**
     * Runs on the scheduler thread. It returns without sending when the SDK is off, the start is
     * gone, or a late event was already sent; in the first and last cases it also drops the timer.
     * When a late event is sent, the start is marked late and stays in events until endEvent.
     */
    private synchronized void sendLateEventForIdentifier(String identifier) throws EmbraceSdkException {
        if (identifier == null) {
            EmbLogger.logError("can't fire late message for event with null identifier");
            return;
        }

        if (!shouldRecordEvents()) {
            EmbLogger.logInfo(String.format("sdk is disabled, ignoring late event %s", identifier));
            removeTimer(identifier);
            return;
        }

        EmbEvent event = events.get(identifier);
        if (event == null) {
            EmbLogger.logError(String.format("can't fire late message for event %s: start event not found", identifier));
            return;
        }

        // Guards against a second late event for the same start.
        if (event.isLate()) {
            removeTimer(identifier);
            return;
        }
        EmbLogger.logInfo(String.format("event %s is late, sending late message", identifier));
        EmbEvent lateEvent = new EmbEvent(EmbEvent.EmbEventType.EmbEventTypeLate, identifier, event.getStoryId());
        lateEvent.setSessionId(EmbSessionManager.manager.getCurrentSessionId());
        lateEvent.updateWithStartTime(event.getTimestamp());
        addMetadataPayloadsToEvent(lateEvent, event);

        boolean screenshotTaken = false;
        // A snapshot is attempted only when the story's start did not turn screenshots off.
        if (shouldTakeScreenshotForStory(event.getStoryId())) {
            screenshotTaken = EmbSessionManager.manager.triggerEventSnapshot(lateEvent.getStoryId(),
                                                                             EmbSessionManager.EmbScreenshotReason.LATE);
            removeObjectWithKey(event.getStoryId(), EmbManagerMapResource.EmbManagerMapResourceScreenshots);
        }

        lateEvent.setScreenshotTaken(screenshotTaken);
        EmbServer.getInstance().sendEvent(lateEvent, null);
        // Marked after sending so a later callback for this key stops at the isLate check.
        event.setLate(true);
        removeTimer(identifier);
    }

    /**
     * A null key is logged and ignored. For the screenshot resource the key is a story id removed
     * from the set.
     */
    private synchronized void removeObjectWithKey(String key, EmbManagerMapResource resource) {
        if (key == null) {
            EmbLogger.logError("can't remove object with null key from shared dictinary");
            return;
        }

        switch (resource) {
            case EmbManagerMapResourceEvents:
                events.remove(key);
                break;
            case EmbManagerMapResourceActiveStories:
                activeStories.remove(key);
                break;
            case EmbManagerMapResourceLateTimers:
                eventLateTimers.remove(key);
                break;
            case EmbManagerMapResourceScreenshots:
                disallowScreenshotStoryIds.remove(key);
                break;
        }
    }

    /**
     * The value is what gets stored; for the screenshot resource, the value, not the key, is added
     * to the set. The cast must match the resource chosen.
     */
    private synchronized void addObjectWithKey(Object value, String key, EmbManagerMapResource resource) {
        if (key == null) {
            EmbLogger.logError("can't remove object with null key from shared dictinary");
            return;
        }

        switch (resource) {
            case EmbManagerMapResourceEvents:
                events.put(key, (EmbEvent) value);
                break;
            case EmbManagerMapResourceActiveStories:
                activeStories.put(key, (String) value);
                break;
            case EmbManagerMapResourceLateTimers:
                eventLateTimers.put(key, (Future) value);
                break;
            case EmbManagerMapResourceScreenshots:
                disallowScreenshotStoryIds.add((String) value);
                break;
        }
    }

    /**
     * Cancels with interruption and drops the entry; an unknown key does nothing. It is not
     * synchronized itself and relies on callers that hold the lock.
     */
    private void removeTimer(String identifier) {
        Future lateTimer = eventLateTimers.get(identifier);
        if (lateTimer != null) {
            lateTimer.cancel(true);
            removeObjectWithKey(identifier, EmbManagerMapResource.EmbManagerMapResourceLateTimers);
        }
    }

    int getProblematicRequestLatency() {
        return EmbPrivateConstants.EmbDefaultSlowRequestThresholdInMilliseconds;
    }

    /**
     * Deduplicates with the throwables' equals and hashCode. The session is saved before the
     * report is sent, and each distinct throwable stays in the set for the life of the process.
     */
    synchronized void processAndSendCrash(Throwable throwable) throws EmbraceSdkException {
        if (!pendingThrowables.contains(throwable)) {
            pendingThrowables.add(throwable);
            EmbSessionManager.manager.saveSessionAfterCrash();
            sendCrashReportWithData(throwable);
        }
    }

    /**
     * The story id is every open story id joined by commas, for example "s1,s2" in the map's
     * iteration order, or empty when none is open. A null crash payload is left out.
     */
    void sendCrashReportWithData(Throwable throwable) throws EmbraceSdkException {
        EmbEvent crashEvent = new EmbEvent(EmbEvent.EmbEventType.EmbEventTypeCrash, "_crash_report");
        crashEvent.setSessionId(EmbSessionManager.manager.getCurrentSessionId());
        crashEvent.setStoryId(TextUtils.join(",", activeStories.keySet()));
        JSONObject jsonObject = getCrashEventPayload(throwable);
        if (jsonObject != null) { crashEvent.addPayload(jsonObject, "cr"); }
        addMetadataPayloadsToEvent(crashEvent, null);
        EmbServer.getInstance().sendEvent(crashEvent, null);
    }

    /**
     * Walks the cause chain from the outermost throwable and stops when a throwable names itself
     * as its cause. Outermost is pushed first, so for A caused by B the stack holds A then B, with
     * B on top.
     */
    Stack<EmbException> getCrashPayload(Throwable throwable) {
        Stack<EmbException> embExceptions = new Stack<>();
        while (throwable != null) {
            if (throwable.equals(throwable.getCause())) { break; }
            EmbException embException = new EmbException();
            embException.setExceptionName(throwable.getClass().getName().trim());
            String message = throwable.getMessage();
            embException.setExceptionMessage(message != null ? message.trim() : "");
            List<String> stackTraceList = new ArrayList<>();
            for (StackTraceElement stackTrace : throwable.getStackTrace()) {
                stackTraceList.add(stackTrace.toString().trim());
            }
            embException.setExceptionStackTrace(stackTraceList);
            embExceptions.push(embException);
            throwable = throwable.getCause();
        }
        return embExceptions;
    }

    /**
     * Popping reverses the stack, so A caused by B becomes the array [B, A] with the root cause
     * first. Each payload gets a fresh random id passed through EmbUuid.getEmbUuid, and a put
     * failure returns null.
     */
    JSONObject getCrashEventPayload(Throwable throwable) {
        JSONArray exceptionsJson = new JSONArray();
        Stack<EmbException> embExceptions = getCrashPayload(throwable);
        while (!embExceptions.empty()) {
            EmbException exception = embExceptions.pop();
            exceptionsJson.put(exception.toJson());
        }

        JSONObject crashJson = new JSONObject();
        try {
            crashJson.put("id", EmbUuid.getEmbUuid(UUID.randomUUID().toString()));
            crashJson.put("ex", exceptionsJson);
        } catch (JSONException e) {
            crashJson = null;
        }
        return crashJson;
    }

    boolean isScreenshotsEnabled() {
        return screenshotsEnabled;
    }

    /**
     * Replaces the reference only for a different activity by equals, so the same activity
     * reported again keeps its reference. Null clears it.
     */
    void setForegroundActivity(Activity activity) {
        if (activity != null) {
            if (foregroundActivity == null || !activity.equals(foregroundActivity.get())) {
                foregroundActivity = new WeakReference<>(activity);
            }
        } else {
            foregroundActivity = null;
        }
    }

    /**
     * Returns null when nothing was set or the activity has been garbage collected.
     */
    Activity getForegroundActivity() {
        return foregroundActivity != null ? foregroundActivity.get() : null;
    }
}
