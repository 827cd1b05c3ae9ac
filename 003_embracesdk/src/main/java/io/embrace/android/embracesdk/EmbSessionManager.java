package io.embrace.android.embracesdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import io.embrace.android.embracesdk.constants.EmbApiConstants;
import io.embrace.android.embracesdk.helpers.EmbFileCache;
import io.embrace.android.embracesdk.helpers.EmbraceApiCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance that owns the current session, the last ended session waiting to be sent, and
 * the unsent-session cache mirrored to file. Heartbeat and send tasks run on a one-thread
 * scheduled executor.
 */
class EmbSessionManager {

    /**
     * LATE screenshots pass the message id as the first EmbScreenshot argument and LOG screenshots
     * as the second (see sendScreenshot).
     */
    static enum EmbScreenshotReason {
        LATE, LOG
    };

    /**
     * Eager singleton; the private constructor keeps this the only instance.
     */
    static final EmbSessionManager manager = new EmbSessionManager();

    private boolean isManagerEnabled = false;
    private final Map<String, EmbSession> sessions = new HashMap<String, EmbSession>();
    /**
     * Keyed by session id. Each saveUnsentSessions call rewrites the whole unsent-sessions file
     * from this map, so file and map match right after a save.
     */
    private final Map<String, EmbSession> unsentSessions = new HashMap<String, EmbSession>();
    private EmbSession lastSession;
    private boolean lastSessionReceivedTermination;
    private EmbSession currentSession;
    private Future sessionHeartbeatTimer;
    /**
     * disable() shuts this pool down, and scheduling on a shut-down executor throws
     * RejectedExecutionException. enable() replaces the pool with a new one.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);

    // Session info file keys and termination marker
    private static final String EmbSessionInfoUUIDKey = "id";
    /**
     * Keys of the session info file that numberForNextSession reads and rewrites.
     */
    private static final String EmbSessionInfoNumberKey = "num";
    /**
     * Only this exact file content counts as a received termination. A missing file or any other
     * text leaves the flag false.
     */
    private static final String EmbSessionTerminationReceivedString = "yes";

    /**
     * Heartbeats run immediately (initial delay 0) and then every 5 seconds.
     */
    private static final int EmbSessionHeartbeatIntervalInSeconds = 5;
    /**
     * With a 3000 ms cooldown, at most one screenshot is taken per 3-second window.
     */
    private static final int EmbScreenshotCooldownIntervalInMilliseconds = 3000;
    /**
     * JPEG quality on the 0–100 scale of Bitmap.compress.
     */
    private static final int EmbScreenshotJpegCompressionValue = 70;

    // Screenshot cooldown flag
    private boolean recentScreenshotTaken;

    // Executor shutdown timeout
    private static final long SHUTDOWN_TIMEOUT_MS = 2000;

    // Private initializer
    private EmbSessionManager() {
    }

    /* Reads the last termination marker, resolves cached unsent sessions and
     * starts a new session.
     * @param inBackground Flag for whether the startup was the result of a callback from
     *                     the background
     */
    synchronized void performStartup(boolean inBackground) throws EmbraceSdkException {
        // Read last termination message
        String terminationLog = EmbFileUtils.readStringFromFile(EmbFileCache.EmbFileCacheTerminationMessage);
        // The constant is on the left so a null read result compares false instead of throwing.
        if (EmbSessionTerminationReceivedString.equals(terminationLog)) {
            // Only ever set to true here, and never reset for the life of this instance.
            lastSessionReceivedTermination = true;
        }
        // The marker is removed after reading so it applies to one launch only.
        EmbFileUtils.removeFileAtPath(EmbFileCache.EmbFileCacheTerminationMessage);

        // Check for unsent sessions to process
        checkForUnsentSessions(lastSessionReceivedTermination);

        // Create new session only if not in background
        if (!inBackground) {
            // A background start creates no session; applicationEnteredForeground creates it
            // later.
            createSession();
        }
    }

    /* Main function for creating a session. */
    private synchronized void createSession() throws EmbraceSdkException {
        // Keep the existing session as an unsent session and don't create a new one
        if (currentSession != null) {
            // A second call keeps the existing session. Re-putting it under the same id replaces
            // the entry without duplicating it, and no timer is rescheduled.
            EmbLogger.logWarning("tried to create a new session but a current session exists");
            unsentSessions.put(currentSession.getSessionId(), currentSession);
            return;
        }

        // Attempt to resolve unsent sessions
        getUnsentSessions();

        // Generate a new session
        EmbSession newSession = new EmbSession(numberForNextSession());
        // The new session is both current and unsent from the start, so heartbeats persist it, and
        // a killed process leaves it in the file for the next launch.
        currentSession = newSession;
        sessions.put(newSession.getSessionId(), newSession);
        unsentSessions.put(newSession.getSessionId(), newSession);

        // Create a recurring heartbeat timer for session messages
        if (sessionHeartbeatTimer != null) {
            // cancel(true) may interrupt a heartbeat that is already running.
            sessionHeartbeatTimer.cancel(true);
        }
        // Before SDK initialization no heartbeat or start message is scheduled here;
        // scheduleAndSendSessionStart has to be called later for that.
        if (EmbManager.getInstance().isSdkInitialized()) {
            scheduleAndSendSessionStart();
        }

        // Dispatch a log for session start
        EmbLogger.logDebug(String.format("created new session with id %s", newSession.getSessionId()));
    }

    /* Terminates the currently active session and schedules it to be sent. */
    private void endCurrentSession() {
        // If there is no current session to end, return early and log
        EmbSession current = currentSession;
        // With no current session, nothing is ended or sent.
        if (current == null) {
            EmbLogger.logWarning("can't end current session because current session is null");
            return;
        }

        // Disable heartbeat
        current.endSession();

        // Cancel session heartbeat timers
        if (sessionHeartbeatTimer != null) {
            sessionHeartbeatTimer.cancel(true);
        }

        // Save last session
        lastSession = current;

        // Save current session info
        try {
            // The ended session stays in the unsent cache until a send callback removes it. If it
            // is never sent, the next launch resolves it from the file.
            saveUnsentSessions();
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("error while saving unsent sessions", e);
        }

        // Reset current session value
        currentSession = null;

        // Send session as background task
        if (EmbManager.getInstance().shouldRecordEvents()) {
            // lastSession must be assigned before this runs. The task sends whatever lastSession
            // holds at the moment it executes.
            executorService.schedule(sendSessionRunnable, 0, TimeUnit.MILLISECONDS);
        } else {
            // When events are not recorded, the session stays in lastSession and in the unsent
            // cache.
            EmbLogger.logWarning("Sdk is disabled, ignoring sending of session");
        }
    }

    /**
     * The counter continues only for the same device id; otherwise it restarts. Example: stored
     * {num: 4, id: this device} returns 5 and writes 5. A null file or a different id returns 1.
     */
    private Integer numberForNextSession() throws EmbraceSdkException {
        // Get session info from file
        Map<String, Object> sessionInfo = EmbFileUtils.readSessionInfoFile();
        Integer sessionNumber = 0;
        if (sessionInfo != null) {
            EmbLogger.logDebug(String.format("got session info %s", sessionInfo.toString()));
            String uuid = sessionInfo.get(EmbSessionInfoUUIDKey).toString();
            // On a different device id the session number stays 0
            if (uuid.equals(EmbSystemUtils.getInstance().getDeviceId())) {
                // The "num" value is read back as an Integer, which is how line 173 stores it.
                sessionNumber = (Integer) sessionInfo.get(EmbSessionInfoNumberKey);
            }
        } else {
            EmbLogger.logDebug("session info was null");
        }

        // Increment the last session number by 1
        sessionNumber = sessionNumber + 1;
        // The new number is written before it is returned, so the counter has already advanced
        // even if the session later fails.
        Map<String, Object> updatedSessionInfo = new HashMap<String, Object>();
        updatedSessionInfo.put(EmbSessionInfoNumberKey, sessionNumber);
        updatedSessionInfo.put(EmbSessionInfoUUIDKey, EmbSystemUtils.getInstance().getDeviceId());

        // Write number to file
        EmbFileUtils.updateSessionInfoFileContents(updatedSessionInfo);

        return sessionNumber;
    }

    /* Main runnable for sending previous sessions to the server. */
    private Runnable sendSessionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Checked exceptions are logged, so a failed send ends only this one-shot task.
                sendPreviousSession();
            } catch (EmbraceSdkException e) {
                EmbLogger.logError("Error while sending session", e);
            }
        }
    };

    /** Called by session handler to actually send the session to the server. */
    private void sendPreviousSession() throws EmbraceSdkException {
        // Return if there is no last session to send
        final EmbSession previousSession = lastSession;
        // lastSession is cleared before sending, so this path sends each ended session once.
        if (previousSession == null) {
            EmbLogger.logWarning("can't send previous session because it's null");
            return;
        }
        lastSession = null;

        // Add any associated performance metadata
        previousSession.addPayload(EmbUser.getInstance().toJsonObject(), "u");
        previousSession.addPayload(EmbDevice.getInstance().getAppInfoJsonObject(), "a");
        previousSession.addPayload(EmbDevice.getInstance().getDeviceInfoJsonObject(), "d");
        addPerformanceMetaDataToSession(previousSession);
        addBreadcrumbsToSession(previousSession);

        // Send the session
        EmbServer.getInstance().sendSession(previousSession, new EmbraceApiCallback() {
            // Success, error and exception all remove the session from the unsent cache and
            // rewrite the file, so after any outcome it is not resent from the cache.
            @Override
            public void onSuccess(String message) throws Exception {
                // Remove session from unsent sessions cache
                unsentSessions.remove(previousSession.getSessionId());
                saveUnsentSessions();
            }

            @Override
            public void onError(String errorMessage, int responseCode) throws Exception {
                unsentSessions.remove(previousSession.getSessionId());
                saveUnsentSessions();
            }

            @Override
            public void onException(Exception exception) {
                unsentSessions.remove(previousSession.getSessionId());
                try {
                    saveUnsentSessions();
                } catch (EmbraceSdkException e) {
                    EmbLogger.logError("Error saving unsent sessions %s", e);
                }
            }
        });

    }

    /* Schedules a task to update the current session periodically and run it for the first time. */
    void scheduleAndSendSessionStart() throws EmbraceSdkException {
        if (EmbManager.getInstance().shouldRecordEvents()) {
            // This overwrites the timer reference without cancelling the old timer; createSession
            // cancels it before calling here.
            sessionHeartbeatTimer = executorService.scheduleAtFixedRate(processSessionHeartbeatRunnable, 0, EmbSessionHeartbeatIntervalInSeconds, TimeUnit.SECONDS);
            if (currentSession != null) {
                // The start message is sent only when a session exists; the heartbeat runs either
                // way.
                sendSessionStart(currentSession);
            }
        } else {
            EmbLogger.logWarning("Sdk is disabled, ignoring sending of session start");
        }
    }

    /** Sends session starts to the server. */
    private void sendSessionStart(EmbSession session) throws EmbraceSdkException {
        // Payload keys: s = session start, d = device, a = app, v = message format version. The
        // null callback means the result is not observed.
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("s", session.startMessagePayload());
        payload.put("d", EmbDevice.getInstance().getDeviceInfoMapObject());
        payload.put("a", EmbDevice.getInstance().getAppInfoMapObject());
        payload.put("v", EmbApiConstants.EmbMessageFormatVersion);
        EmbServer.getInstance().sendStartOfSession(payload, null);
    }

    /* Sends the start of the current session to the server. */
    void sendSessionStartAfterReactivating() {
        // Does nothing when there is no current session.
        if (currentSession != null) {
            try {
                sendSessionStart(currentSession);
            } catch (EmbraceSdkException e) {
                EmbLogger.logError("Error while sending start of session.", e);
            }
        }
    }

    /* Main runnable for caching the current session periodically. */
    private Runnable processSessionHeartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Catching here keeps the fixed-rate schedule alive. An EmbraceSdkException escaping
            // run() would cancel all later heartbeats.
            try {
                processSessionHeartbeat();
            } catch (EmbraceSdkException e) {
                EmbLogger.logError("error while processing session heartbeat", e);
            }
        }
    };

    /** Helper function for processSessionHeartbeatRunnable to update the current session. */
    private void processSessionHeartbeat() throws EmbraceSdkException {
        // Return if there's no current session
        EmbSession current = currentSession;
        // Heartbeats can fire with no session, for example after enable(); they only log.
        if (current == null) {
            EmbLogger.logWarning("tried to process session heartbeat without current session");
            return;
        }

        // The file is rewritten on every heartbeat, so the persisted copy of the session trails
        // the live one by at most one 5-second interval.
        current.recordHeartbeat();

        // Cache session meta data payloads
        current.setCachedAppData(EmbDevice.getInstance().getAppInfoJsonObject());
        current.setCachedPerformanceData(getPerformanceDataForSession(current));
        current.setCachedBreadcrumbData(getBreadcrumbDataForSession());
        current.setCachedDeviceData(EmbDevice.getInstance().getDeviceInfoJsonObject());
        current.setCachedUserData(EmbUser.getInstance().toJsonObject());

        saveUnsentSessions();
    }

    void recordColdStart() {
        // Requires a current session; with none this throws NullPointerException.
        currentSession.setColdStart(true);
    }

    /* Should be called by the SDK class whenever the lifecycle callback object
     * detects the most recent Activity was exited. Ends the current session.
     */
    void applicationEnteredBackground() {
        // Requires a current session. The state change is recorded before ending, so the ended
        // session includes it.
        currentSession.recordStateChange();

        // End current session
        endCurrentSession();

        // Manager deactivation
        EmbManager.getInstance().deactivateDataManagers();
    }

    /* Should be called by the SDK class whenever the application returns
     * to the foreground. Starts a new session.
     */
    void applicationEnteredForeground() throws EmbraceSdkException {
        // Manager activation
        EmbManager.getInstance().activateDataManagers();

        // Create a new session
        createSession();
    }

    /** Getter for current session ID. */
    String getCurrentSessionId() {
        // Returns null when no session is active.
        if(currentSession == null) {
            return null;
        }
        return currentSession.getSessionId();
    }

    /** Adds a story ID to the current session. */
    void recordNewStory(String storyId) {
        if (currentSession == null) {
            EmbLogger.logWarning("no current session, session manager ignoring new story id");
            return;
        }
        currentSession.addStoryId(storyId);
    }

    /** Adds an info log ID to the current session. */
    void recordInfoLog(String messageId) {
        if (currentSession == null) {
            EmbLogger.logWarning("no current session, session manager ignoring new info log id");
            return;
        }
        currentSession.addInfoLogId(messageId);
    }

    /** Adds an error log ID to the current session. */
    void recordErrorLog(String messageId) {
        if (currentSession == null) {
            EmbLogger.logWarning("no current session, session manager ignoring new error log id");
            return;
        }
        currentSession.addErrorLogId(messageId);
    }

    /** Enables the Session Manager. */
    synchronized void enable() {
        // Repeated calls while enabled do nothing. The heartbeat starts at once, even before a
        // session exists.
        if(!isManagerEnabled) {
            executorService = Executors.newScheduledThreadPool(1);
            sessionHeartbeatTimer = executorService.scheduleAtFixedRate(processSessionHeartbeatRunnable, 0, EmbSessionHeartbeatIntervalInSeconds, TimeUnit.SECONDS);
            isManagerEnabled = true;
        }
    }

    /** Disables the Session Manager. */
    synchronized void disable(boolean isDiabledFromConfig) {
        if(isManagerEnabled) {
            try {
                if (sessionHeartbeatTimer != null) {
                    sessionHeartbeatTimer.cancel(true);
                }
                executorService.shutdown();
                // Running tasks get up to 2000 ms to finish; after that shutdownNow interrupts
                // them.
                if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    EmbLogger.logWarning("Executor service was not safely terminated.");
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                EmbLogger.logWarning("Error while shutting down executor", e);
                executorService.shutdownNow();
                // Restores the interrupt flag so callers up the stack still see the interruption.
                Thread.currentThread().interrupt();
            }
            // If it's disabled by the config, delete this session
            if(isDiabledFromConfig && currentSession != null) {
                // Delete the current session from the cache
                unsentSessions.remove(currentSession.getSessionId());
                // A session disabled by config is removed from the cache and the file, so the next
                // launch does not send it.
                try {
                    saveUnsentSessions();
                } catch (EmbraceSdkException e){
                    EmbLogger.logWarning("Error while saving usnent sessions", e);
                }
            }

            isManagerEnabled = false;
        }
    }

    /* Takes a screenshot of the foreground activity and uploads it to the server.

      @param messageId ID of the message for this screenshot
      @param embScreenshotReason Reason the screenshot was triggered
      @return Whether a screenshot was taken
    */
    boolean triggerEventSnapshot(final String messageId, final EmbSessionManager.EmbScreenshotReason embScreenshotReason) throws EmbraceSdkException {
        // Return early if screenshots are disabled, app is in background, or if we recently took one
        if(!EmbManager.getInstance().isScreenshotsEnabled() || EmbApplicationStateManager.getManager().isInBackground() || recentScreenshotTaken){
            EmbLogger.logDebug("screenshots disabled or cooling down");
            return false;
        }

        // Reset recentScreenshotTaken after cooldown period
        Handler handler = new Handler(Looper.getMainLooper());
        // The reset is posted before the screenshot is taken, so the 3-second window counts from
        // this call on the main looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recentScreenshotTaken = false;
            }
        }, EmbScreenshotCooldownIntervalInMilliseconds);

        // Take the screenshot and set cooldown flag
        sendScreenshot(messageId, embScreenshotReason, EmbManager.getInstance().getForegroundActivity());
        // Set only after sendScreenshot returns. If that throws, no cooldown starts.
        recentScreenshotTaken = true;
        return true;
    }

    byte[] processScreenshot(Bitmap screenshot) {
        // A null bitmap (no activity or no decor view) yields null bytes.
        if (screenshot == null) {
            EmbLogger.logWarning("asked to process null screenshot, aborting");
            return null;
        }

        EmbLogger.logDebug("processing screenshot");

        // Convert to Jpeg and compress
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        screenshot.compress(Bitmap.CompressFormat.JPEG, EmbScreenshotJpegCompressionValue, stream);

        // Deallocate the compressed screenshot
        screenshot.recycle();

        // The input bitmap was recycled above, so callers must not use it after this call.
        return stream.toByteArray();
    }

    /** Sends a screenshot of the given activity to the server. */
    void sendScreenshot(final String messageId, final EmbScreenshotReason embScreenshotReason, final Activity activity) throws EmbraceSdkException {
        byte[] screenshotData = processScreenshot(takeScreenshot(activity));
        // Exactly one of the two id slots carries messageId: the first for LATE, the second for
        // LOG.
        EmbScreenshot embScreenshot = new EmbScreenshot(embScreenshotReason == EmbScreenshotReason.LATE ? messageId : null, embScreenshotReason == EmbScreenshotReason.LATE ? null : messageId, screenshotData);
        EmbServer.getInstance().sendScreenshot(embScreenshot, null);

    }

    /**
     * Takes a Screenshot of the currently visible screen.
     *
     * @return The resulting screenshot.
     */
    Bitmap takeScreenshot(Activity activity) throws EmbraceSdkException {
        Bitmap bitmap = null;

        if(activity == null){
            return null;
        }

        // Take the screenshot
        View view = activity.getWindow().getDecorView();
        // A view not yet laid out has a zero width or height, which createBitmap rejects, so it
        // gives no screenshot.
        if(view != null && view.getWidth() > 0 && view.getHeight() > 0){
            // The bitmap takes the decor view's size at 4 bytes per pixel; 1080x1920 is about 8.3
            // MB.
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Retrieves the stack trace at the point this method is called.
     *
     * @return The stack trace.
     */
    List<String> getStackTraceForCurrentThread() {
        List<String> augmentedStackReturnAddresses = new ArrayList<String>();
        // The first entries are frames for Thread.getStackTrace and this method itself.
        for (StackTraceElement ste : Thread.currentThread().getStackTrace())  {
            augmentedStackReturnAddresses.add(ste.toString());
        }
        return augmentedStackReturnAddresses;
    }

    /** Checks to see whether there are unsent sessions to resolve on launch. */
    private void checkForUnsentSessions(boolean terminationMessage) throws EmbraceSdkException {
        // Entries read from the file replace in-memory entries with the same id.
        getUnsentSessions();

        // Don't try to resolve the current session
        if(currentSession != null && unsentSessions.containsKey(currentSession.getSessionId())){
            // The current session is excluded so it is not resolved as a leftover.
            unsentSessions.remove(currentSession.getSessionId());
        }

        // Perform resolution if unsent sessions exist
        if(!unsentSessions.isEmpty()) {
            EmbLogger.logDebug(String.format("found %s unsent sessions in cache, sending to server", unsentSessions.size()));

            // Send session payload to server
            for(final EmbSession s : unsentSessions.values()) {
                // Set termination flag for all unsent sessions as they were started in the last run
                s.setReceivedTermination(terminationMessage);

                // Get most recently cached payloads
                s.addPayload(s.getCachedAppData(), "a");
                // Cached heartbeat data is used because these sessions ran in an earlier launch,
                // while live values describe this one.
                s.addPayload(s.getCachedUserData(), "u");
                s.addPayload(s.getCachedDeviceData(), "d");
                s.addPayload(s.getCachedPerformanceData(), "p");
                s.addPayload(s.getCachedBreadcrumbData(), "br");
            }

            // Add all sessions to failed sessions cache in event of failure
            EmbServer.getInstance().addFailedSessions(unsentSessions.values());

            // Clear the unsent sessions cache
            unsentSessions.clear();
            // Clearing and saving empties the file, so these sessions are now held only by the
            // server's failed-session cache and are not picked up here again.
            saveUnsentSessions();
        }
    }

    /**
     * Requires a current session. Re-putting it writes its latest state to file so
     * checkForUnsentSessions rebuilds it on the next launch.
     */
    void saveSessionAfterCrash() throws EmbraceSdkException {
        // Manually add to unsent sessions in case it's the current session so it's rebuilt upon resolution
        unsentSessions.put(currentSession.getSessionId(), currentSession);
        saveUnsentSessions();
    }

    /** Adds breadcrumb payload to the given session object. */
    private void addBreadcrumbsToSession(EmbSession session) {
        JSONObject jsonObject = getBreadcrumbDataForSession();
        session.addPayload(jsonObject, "br");
    }

    /** Adds performance payload to the given session object. */
    private void addPerformanceMetaDataToSession(EmbSession session) {
        JSONObject jsonObject = getPerformanceDataForSession(session);
        session.addPayload(jsonObject, "p");
    }

    /** Returns JSON representation of breadcrumb data. */
    private JSONObject getBreadcrumbDataForSession() {
        JSONObject jsonObject = new JSONObject();

        // Takes at most the 5 most recent view breadcrumbs and the 20 most recent tap breadcrumbs.
        List<EmbBreadcrumb> viewBreadcrumbs = EmbBreadcrumbManager.getManager().getRecentViewBreadcrumbs(5);
        JSONArray viewBreadcrumbPayloads = new JSONArray();
        for(EmbBreadcrumb b : viewBreadcrumbs) {
            viewBreadcrumbPayloads.put(b.toJsonObject());
        }

        List<EmbBreadcrumb> tapBreadcrumbs = EmbBreadcrumbManager.getManager().getRecentTapBreadcrumbs(20);
        JSONArray tapBreadcrumbPayloads = new JSONArray();
        for(EmbBreadcrumb b : tapBreadcrumbs) {
            tapBreadcrumbPayloads.put(b.toJsonObject());
        }

        try {
            jsonObject.put("vb", viewBreadcrumbPayloads);
            jsonObject.put("tb", tapBreadcrumbPayloads);
        } catch (JSONException e) {
            // On a JSON failure the breadcrumb payload is null rather than partial.
            jsonObject = null;
        }

        return jsonObject;
    }

    /** Returns JSON representation of the performance payload for the given session. */
    private JSONObject getPerformanceDataForSession(EmbSession session) {
        // Null check
        if (session == null) {
            // A null session yields a null performance payload.
            EmbLogger.logWarning("can't compute performance data without session");
            return null;
        }

        // Setup
        JSONObject jsonObject = new JSONObject();

        // Keys: bt battery level, ds system memory, cp CPU intervals, me memory samples, mw memory
        // warnings, bc charging, bm battery measurements, ns reachability, nr network requests.
        // Any JSONException drops the whole object.
        try {
            // Battery Level
            jsonObject.put("bt", EmbPowerManager.getManager().getBatteryLevel());

            // System Memory
            jsonObject.put("ds", EmbDevice.getInstance().getSystemMemoryAsJson());

            // CPU Intervals
            List<EmbInterval> criticalCpuIntervals = EmbProcessManager.getManager().getCriticalIntervalsDuringSession(session);
            JSONArray criticalCpuPayloads = new JSONArray();
            for (EmbInterval i : criticalCpuIntervals) {
                criticalCpuPayloads.put(i.getServerPayload());
            }
            jsonObject.put("cp", criticalCpuPayloads);

            // Memory Samples
            List<EmbMemorySample> memorySamples = EmbMemoryManager.getManager().getMemorySamplesDuringSession(session);
            JSONArray memorySamplePayloads = new JSONArray();
            for (EmbMemorySample memorySample : memorySamples) {
                memorySamplePayloads.put(memorySample.toJson());
            }
            jsonObject.put("me", memorySamplePayloads);

            // Memory Warnings
            List<EmbSystemEvent> memoryWarnings = EmbMemoryManager.getManager().getMemoryWarningsDuringSession(session);
            JSONArray memoryWarningPayloads = new JSONArray();
            for (EmbSystemEvent w : memoryWarnings) {
                memoryWarningPayloads.put(w.toJson());
            }
            jsonObject.put("mw", memoryWarningPayloads);

            // Charging Intervals
            List<EmbInterval> chargingIntervals = EmbPowerManager.getManager().getChargingIntervalsDuringSession(session);
            JSONArray chargingIntervalPayloads = new JSONArray();
            for (EmbInterval i : chargingIntervals) {
                chargingIntervalPayloads.put(i.getServerPayload());
            }
            jsonObject.put("bc", chargingIntervalPayloads);

            // Battery Measurements
            List<EmbSystemEvent> batteryMeasurements = EmbPowerManager.getManager().getBatteryMeasurementsDuringSession(session);
            JSONArray batteryMeasurementPayloads = new JSONArray();
            for (EmbSystemEvent b : batteryMeasurements) {
                batteryMeasurementPayloads.put(b.toJson());
            }
            jsonObject.put("bm", batteryMeasurementPayloads);

            // Network Interface Intervals
            List<EmbInterval> networkReachabilityIntervals = EmbNetworkManager.getManager().getReachabilityIntervalsDuringSession(session);
            JSONArray networkReachabilityPayloads = new JSONArray();
            for (EmbInterval i : networkReachabilityIntervals) {
                networkReachabilityPayloads.put(i.getServerPayload());
            }
            jsonObject.put("ns", networkReachabilityPayloads);

            // Network Requests
            List<EmbNetworkPerformance> networkRequests = EmbNetworkManager.getManager().getRequestsDuringSession(session);
            jsonObject.put("nr", getNetworkRequestDataWithPerformance(networkRequests));

            return jsonObject;
        } catch (JSONException e) {
            jsonObject = null;
            return jsonObject;
        }
    }

    /**
     * Synchronized on the manager, the same lock as performStartup, enable and disable. The file
     * is always rewritten whole.
     */
    private synchronized void saveUnsentSessions() throws EmbraceSdkException {
        // Generate payload to save session to file
        Map<String, String> unsentSessionsToSave = new HashMap<>();
        for (Map.Entry<String, EmbSession> entry : unsentSessions.entrySet()) {
            unsentSessionsToSave.put(entry.getKey(), entry.getValue().toJson());
        }

        // Save to file
        EmbFileUtils.saveMapToFile(unsentSessionsToSave, EmbFileCache.EmbFileCacheUnsentSessions);
    }

    /**
     * Additive only: in-memory entries that are absent from the file are kept.
     */
    private synchronized void getUnsentSessions() throws EmbraceSdkException {
        // Get unsent sessions from file
        Map<String, String> unsentSessionsMap = EmbFileUtils.readMapFromFile(EmbFileCache.EmbFileCacheUnsentSessions);
        for (Map.Entry<String, String> entry : unsentSessionsMap.entrySet()) {
            unsentSessions.put(entry.getKey(), new EmbSession(entry.getValue()));
        }

    }


    /** Builds and returns network request info for current session to be included in final performance payload. */
    private JSONObject getNetworkRequestDataWithPerformance(List<EmbNetworkPerformance> performanceInfo){
        JSONObject jsonObject = new JSONObject();

        // Get threshold for problematic request
        int timeThreshold = EmbManager.getInstance().getProblematicRequestLatency();

        // Build request stats, network info, and details for each request
        Map<String, List<EmbNetworkInfo>> requestStats = new HashMap<String, List<EmbNetworkInfo>>();
        Map<String, Map<String, Integer>> requestStatsCurrent = new HashMap<String, Map<String, Integer>>();
        JSONArray performanceLogs = new JSONArray();
        for(EmbNetworkPerformance performance : performanceInfo){
            // Only requests with a positive status code count. Zero or negative codes are left out
            // of the stats and the logs.
            if(performance.getStatusCode() > 0){
                // Add network info to central dict
                if(performance.getFormattedUrl() != null){
                    // rd groups by formatted URL and rs counts status codes by raw URL, both only
                    // when the formatted URL is non-null. Example: two calls returning 200 and 500
                    // give rc 2 and rs {url: {"200": 1, "500": 1}}.
                    List<EmbNetworkInfo> networkInfos = (requestStats.get(performance.getFormattedUrl()) != null) ? requestStats.get(performance.getFormattedUrl()) : new ArrayList<EmbNetworkInfo>();
                    networkInfos.add(new EmbNetworkInfo(performance.getElapsedTime(), performance.getStatusCode(), performance.getStartTime()));
                    requestStats.put(performance.getFormattedUrl(), networkInfos);
                    Map<String, Integer> statusCodeCounts = requestStatsCurrent.get(performance.getUrl());
                    String statusCodeString = String.valueOf(performance.getStatusCode());
                    if(statusCodeCounts != null){
                        if(statusCodeCounts.get(statusCodeString) != null){
                            statusCodeCounts.put(statusCodeString, statusCodeCounts.get(statusCodeString) + 1);
                        } else {
                            statusCodeCounts.put(statusCodeString, 1);
                        }
                    } else {
                        statusCodeCounts = new HashMap<String, Integer>();
                        statusCodeCounts.put(statusCodeString, 1);
                        requestStatsCurrent.put(performance.getUrl(), statusCodeCounts);
                    }
                }

                // Check to see if warning or error performance in and of itself
                if(performance.getStatusCode() >= 300 || performance.getElapsedTime() >= timeThreshold) {
                    // Logged when status is 300 or higher or elapsed time reaches the threshold.
                    // With a threshold of 1000, a 200 in 1500 and a 304 in 10 are both logged.
                    performanceLogs.put(performance.toJson());
                }
            }
        }

        // Network info into summary
        JSONObject resultNetworkInfo = new JSONObject();
        for(String key : requestStats.keySet()){
            JSONObject networkInfo = new JSONObject();
            List<EmbNetworkInfo> networkInfos = requestStats.get(key);
            JSONArray networkInfoArray = new JSONArray();
            for(EmbNetworkInfo info : networkInfos) {
                networkInfoArray.put(info.toJson());
            }
            try {
                networkInfo.put("rq", networkInfoArray);
                // rc always equals the length of rq.
                networkInfo.put("rc", networkInfoArray.length());
                resultNetworkInfo.put(key, networkInfo);
            } catch (JSONException e) {
                // A URL whose entry fails to serialize is left out of rd.
                networkInfo = new JSONObject();
            }
        }

        // Put stats into payload
        JSONObject resultJson = new JSONObject();
        try {
            // The JSONObject map constructor converts the nested count maps as well.
            resultJson.put("rs", new JSONObject(requestStatsCurrent));
            resultJson.put("rd", resultNetworkInfo);
            resultJson.put("pr", performanceLogs);
            jsonObject.put("hr", resultJson);
        } catch (JSONException e) {
            // Any failure here nulls the whole network payload.
            resultJson = null;
            jsonObject = null;
        }

        return jsonObject;
    }
}
