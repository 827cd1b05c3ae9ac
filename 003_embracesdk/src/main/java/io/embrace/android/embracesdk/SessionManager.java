/*
 * Tracks the app's user sessions from cold start through foreground and background changes and
 * sends each finished session to the server. A single instance holds the current session, the
 * session that just ended, and a map of unsent sessions that is mirrored to a file cache, so
 * sessions outlive a crash or a kill. Startup reads a termination marker and resends cached
 * sessions. Foregrounding creates a session and sends its start message, and a one-second
 * heartbeat caches app, device, user, performance and breadcrumb data into the current session and
 * rewrites the cache. Backgrounding ends the session and sends it with freshly gathered payloads.
 * Screenshots of the foreground activity are also captured for events, throttled by a cooldown.
 */
package io.embrace.android.embracesdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import io.embrace.android.embracesdk.constants.EmbraceApiConstants;
import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;
import io.embrace.android.embracesdk.helpers.EmbraceApiCallback;
import io.embrace.android.embracesdk.helpers.FileCache;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every caller goes through the single instance in manager, because the constructor is private, so
 * all fields below are shared process-wide and most mutations run under this instance's lock.
 */
class SessionManager {
    /**
     * disable waits this long for a running heartbeat to finish before it forces the executor down
     * with shutdownNow.
     */
    private static final long SHUTDOWN_TIMEOUT_MS = 2000;

    /**
     * Session constants
     */
    private static final String SESSION_INFO_UUID_KEY = "id";
    /**
     * Keys of the session info file: the id entry holds the device id the counter belongs to, and
     * the num entry holds the last session number handed out.
     */
    private static final String SESSION_INFO_NUMBER_KEY = "num";

    /**
     * performStartup compares the termination file's content with this exact string; any other
     * value, including null, leaves the termination flag false.
     */
    private static final String SESSION_TERMINATION_RECEIVED_STRING = "yes";

    /**
     * Timers
     */
    private static final int SESSION_HEARTBEAT_INTERVAL_IN_SECONDS = 1;
    /**
     * While the flag is set, triggerEventSnapshot refuses new screenshots; a main-thread callback
     * clears the flag this many milliseconds after a capture.
     */
    private static final int SCREENSHOT_COOLDOWN_INTERVAL_IN_MILLISECONDS = 3000;

    /**
     * JPEG quality on Bitmap.compress's 0 to 100 scale, where lower values give smaller files.
     */
    private static final int SCREENSHOT_JPEG_COMPRESSION_VALUE = 70;

    final static SessionManager manager = new SessionManager(); //singleton

    /**
     * Set to true only by performStartup; checkForUnsentSessions copies it onto every cached
     * session it resends.
     */
    private boolean lastSessionReceivedTermination;

    /**
     * Every session created by createSession is added here by its id.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * In-memory copy of the on-disk unsent cache, keyed by session id; saveUnsentSessions writes
     * the whole map out and getUnsentSessions merges the file back in.
     */
    private final Map<String, Session> unsentSessions = new ConcurrentHashMap<>();

    /**
     * Null between endCurrentSession and the next createSession; methods that touch it check for
     * null first, except recordColdStart.
     */
    private volatile Session currentSession;
    /**
     * Holds the session ended by endCurrentSession until sendPreviousSession takes it and resets
     * it to null.
     */
    private Session lastSession;

    /**
     * Set only after a screenshot is sent and cleared by the delayed main-looper callback.
     */
    private boolean recentScreenshotTaken;

    /**
     * Guards enable and disable, so repeated calls neither start a second heartbeat nor shut the
     * executor down twice.
     */
    private boolean isManagerEnabled = false;

    private SessionManager() {
    }

    /**
     * The termination marker is read and then deleted, so its answer applies to this launch's
     * cached sessions only. Cached sessions are resent before any new session is created, so the
     * new session is never caught up in the resend.
     */
    synchronized void performStartup(boolean inBackground) throws EmbraceSdkException {
        String terminationLog = FileUtils.readStringFromFile(FileCache.TERMINATION_MESSAGE);
        if (SESSION_TERMINATION_RECEIVED_STRING.equals(terminationLog)) {
            lastSessionReceivedTermination = true;
        }
        // Removing the marker means a later launch that finds no marker treats its cached sessions
        // as not terminated.
        FileUtils.removeFileAtPath(FileCache.TERMINATION_MESSAGE);

        checkForUnsentSessions(lastSessionReceivedTermination);

        if (!inBackground) {
            //on a cold start, we create the session and complete all the "foreground" work, without
            //having to go into the background
            createSession();
            // recordColdStart must come after createSession, because it dereferences
            // currentSession without a null check.
            enable();
            recordColdStart();
        }
    }

    private synchronized void createSession() throws EmbraceSdkException {
        // A foreground call without a background call in between keeps the existing session and
        // only re-adds it to the unsent map; no new number is taken and no start message is sent.
        if (currentSession != null) {
            //defensively handle multiple 'foreground' calls without 'background' in between
            unsentSessions.put(currentSession.getSessionId(), currentSession);
            return;
        }

        // Loading the cache first means the later saveUnsentSessions writes back the earlier
        // cached sessions together with the new one, instead of dropping them.
        getUnsentSessions();
        Session newSession = new Session(numberForNextSession());
        // Re-logs the last known screen with the current time as a view breadcrumb, so the new
        // session's view breadcrumbs start with the screen the user is on.
        recoverPreviousSessionBreadcrumbViewBreadcrumb();
        currentSession = newSession;
        sessions.put(newSession.getSessionId(), newSession);
        // Adding the new session to the unsent map right away lets each heartbeat persist it; it
        // leaves the map only when a send attempt completes or the SDK is disabled from config.
        unsentSessions.put(newSession.getSessionId(), newSession);

        // Cancels any heartbeat still scheduled; the heartbeat itself is scheduled only in enable,
        // which does nothing while the manager is already enabled.
        if (sessionHeartbeatTimer != null) {
            sessionHeartbeatTimer.cancel(true);
        }

        //if the SDK was initialized when this was created, send the start message immediately
        if (EmbraceManager.getInstance().isSdkInitialized()) {
            // When the SDK is not yet initialized, no start message goes out here;
            // sendSessionStartAfterReactivating can send it later for the current session.
            sendSessionStart(currentSession);
        }

        EmbraceLogger.logDebug(String.format("created new session with id %s", newSession.getSessionId()));
    }

    /**
     * Does nothing when no breadcrumb screen name has been recorded yet.
     */
    private void recoverPreviousSessionBreadcrumbViewBreadcrumb() {
        String screen = BreadcrumbManager.getManager().getLastBreadcrumbScreenName();
        if (screen != null) {
            BreadcrumbManager.getManager().forceLogView(screen, System.currentTimeMillis());
        }
    }

    /**
     * Order matters here: the session is ended and the heartbeat stopped before the cache is
     * saved, so the file holds the final state. currentSession is cleared before sending, so late
     * heartbeats and logs see no session.
     */
    private synchronized void endCurrentSession() {
        if (currentSession == null) {
            EmbraceLogger.logWarning("can't end current session because current session is null");
            return;
        }
        // The true argument stamps the end time, unlike saveSessionAfterCrash, which passes false.
        currentSession.endSession(true /* markEndTime */);


        //stop session timer if it was running, reset for next session
        if (sessionHeartbeatTimer != null) {
            sessionHeartbeatTimer.cancel(true);
        }

        //keep the ending session as the one to send
        lastSession = currentSession;
        // The ended session is still in unsentSessions at this point, so if sending is disabled or
        // fails before a callback, the next startup can find and resend it.
        try {
            saveUnsentSessions();
        } catch (EmbraceSdkException e) {
            EmbraceLogger.logWarning("error while saving unsent sessions", e);
        }

        // If sending is switched off, lastSession stays set, and a later sendPreviousSession would
        // still pick it up.
        currentSession = null;

        //now send what was the previous session, if we are supposed to
        if (shouldRecordSessionMessageType()) {
            try {
                //session termination event
                sendPreviousSession();
                // ANR intervals are cleared only after the send is handed to the server, so the
                // next session starts with none.
                EmbraceManager.getInstance().getHealthMonitor().clearAnrIntervals();
            } catch (EmbraceSdkException e) {
                EmbraceLogger.logError("Error while sending session", e);
            }
        }
    }

    /**
     * Continues the stored counter only when it was written for this device id; otherwise counting
     * restarts. For example, a stored num 4 with a matching id returns 5 and writes 5, while a
     * mismatched id returns 1 and writes 1 with the current device id.
     */
    private Integer numberForNextSession() throws EmbraceSdkException {
        Map<String, Object> sessionInfo = FileUtils.readSessionInfoFile();
        Integer sessionNumber = 0;

        if (sessionInfo != null) {
            EmbraceLogger.logDebug(String.format("got session info %s", sessionInfo.toString()));

            String uuid = sessionInfo.get(SESSION_INFO_UUID_KEY).toString();
            if (uuid.equals(EmbraceSharedPreferences.getInstance().getDeviceId())) {
                sessionNumber = (Integer)sessionInfo.get(SESSION_INFO_NUMBER_KEY);
            }
        } else {
            EmbraceLogger.logDebug("session info was null");
        }

        //always increment the session number stored on the internal storage
        Integer nextNumber = sessionNumber + 1;

        //update the session info
        Map<String, Object> updatedSessionInfo = new HashMap<>();
        updatedSessionInfo.put(SESSION_INFO_NUMBER_KEY, nextNumber);
        updatedSessionInfo.put(SESSION_INFO_UUID_KEY, EmbraceSharedPreferences.getInstance().getDeviceId());
        FileUtils.updateSessionInfoFileContents(updatedSessionInfo);
        return nextNumber;
    }

    /**
     * lastSession is cleared before sending, so a second call sends nothing instead of sending the
     * same session twice.
     */
    private synchronized void sendPreviousSession() throws EmbraceSdkException {
        final Session previousSession = lastSession;
        if (previousSession == null) {
            EmbraceLogger.logWarning("can't send previous session because it's null");
            return;
        }
        lastSession = null;

        previousSession.addPayload(User.getInstance().toJsonObject(), "u");
        previousSession.addPayload(Device.getInstance().getAppInfoJsonObject(), "a");
        previousSession.addPayload(Device.getInstance().getDeviceInfoJsonObject(), "d");
        // Performance and breadcrumb data are gathered now, at send time, under keys p and br,
        // next to the user, app and device JSON added above under u, a and d.
        addPerformanceMetaDataToSession(previousSession);
        addBreadcrumbsToSession(previousSession);

        // All three callbacks remove the session from the unsent map and rewrite the cache, so the
        // session is dropped from the file whatever the server's answer; only onException handles
        // a failure of that rewrite itself.
        EmbraceServer.getInstance().sendSession(previousSession, new EmbraceApiCallback() {
            @Override
            public void onSuccess(String response) throws Exception {
                unsentSessions.remove(previousSession.getSessionId());
                saveUnsentSessions();
            }

            @Override
            public void onError(String error, int statusCode) throws Exception {
                unsentSessions.remove(previousSession.getSessionId());
                saveUnsentSessions();
            }

            @Override
            public void onException(Exception e) {
                unsentSessions.remove(previousSession.getSessionId());
                try {
                    saveUnsentSessions();
                } catch (EmbraceSdkException e1) {
                    EmbraceLogger.logError("Error saving unsent sessions %s", e1);
                }
            }
        });
    }

    /**
     * Builds the start message from the session's start payload under s, device and app info under
     * d and a, and the message format version under v; a JSON error leaves the payload null.
     */
    private void sendSessionStart(Session session) throws EmbraceSdkException {
        JSONObject payload = new JSONObject();
        try {
            payload.put("s", new JSONObject(session.startMessagePayload()));
            payload.put("d", Device.getInstance().getDeviceInfoJsonObject());
            payload.put("a", Device.getInstance().getAppInfoJsonObject());
            payload.put("v", EmbraceApiConstants.MESSAGE_FORMAT_VERSION);
        } catch (JSONException e) {
            payload = null;
        }

        EmbraceServer.getInstance().sendStartOfSession(payload, null);
    }

    /**
     * Runs only when there is a current session and both recording switches are on; send errors
     * are logged, not thrown.
     */
    synchronized void sendSessionStartAfterReactivating() {
        if (currentSession != null && shouldRecordSessionMessageType()) {
            try {
                sendSessionStart(currentSession);
            } catch (EmbraceSdkException e) {
                EmbraceLogger.logError("Error while sending start of session.", e);
            }
        }
    }

    /**
     * Handle of the repeating heartbeat task; cancel(true) also interrupts a heartbeat that is
     * running.
     */
    private Future sessionHeartbeatTimer;
    /**
     * enable replaces this executor with a new one each time, since disable shuts it down and a
     * shut-down executor rejects new tasks.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
    private Runnable processSessionHeartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                processSessionHeartbeat();
            } catch (EmbraceSdkException e) {
                EmbraceLogger.logError("error while processing session heartbeat", e);
            }
        }
    };

    /**
     * App, device and user data are collected before taking the lock, so only the session updates
     * and the file write run under it.
     */
    private void processSessionHeartbeat() throws EmbraceSdkException {
        JSONObject appData = Device.getInstance().getAppInfoJsonObject();
        JSONObject deviceData = Device.getInstance().getDeviceInfoJsonObject();
        JSONObject userData = User.getInstance().toJsonObject();

        synchronized (this) {
            if (currentSession == null) {
                EmbraceLogger.logWarning("tried to process session heartbeat without current session");
                return;
            }
            currentSession.recordHeartbeat();
            currentSession.setCachedAppData(appData);
            // These cached copies are what checkForUnsentSessions attaches when it resends a
            // session after a crash or kill, so they are at most about one heartbeat interval old.
            currentSession.setCachedPerformanceData(getPerformanceDataForSession(currentSession));
            currentSession.setCachedBreadcrumbData(getBreadcrumbDataForSession(currentSession));
            currentSession.setCachedDeviceData(deviceData);
            currentSession.setCachedUserData(userData);
            // Rewrites the whole unsent cache every second while a session is running.
            saveUnsentSessions();
        }
    }

    synchronized void recordColdStart() {
        currentSession.setColdStart(true);
    }

    /**
     * The state change is recorded before the session ends, so it lands in the session that is
     * about to be sent.
     */
    synchronized void applicationEnteredBackground() {
        EmbraceManager embraceManager = EmbraceManager.getInstance();
        //stop any ongoing collection of data
        if (currentSession != null) {
            currentSession.recordStateChange();
        }
        endCurrentSession();
        // The event timers are cleared and data managers deactivated after the session ends, so
        // nothing more is collected for it; the app and OS updated flags are reset for the next
        // session.
        embraceManager.clearAllEventLateTimers();
        embraceManager.deactivateDataManagers();
        //reset app and/or os updated
        embraceManager.setAppUpdated(false);
        embraceManager.setOsUpdated(false);

    }

    /**
     * Not synchronized itself; createSession takes the lock, and data managers start only after
     * the session exists.
     */
    void applicationEnteredForeground() throws EmbraceSdkException {
        createSession();
        //start any ongoing collection of data
        EmbraceManager.getInstance().activateDataManagers();
    }

    synchronized String getCurrentSessionId() {
        if (currentSession == null) {
            return null;
        }

        return currentSession.getSessionId();
    }

    synchronized void recordNewStory(String storyId) {
        if (currentSession == null) {
            EmbraceLogger.logWarning("no current session, session manager ignoring new story id");
            return;
        }

        currentSession.addStoryId(storyId);
    }

    synchronized void recordLog(String messageId, EmbraceEvent.Type type) {
        if (currentSession == null) {
            EmbraceLogger.logWarning(String.format("no current session, session manager ignoring new %s log id", EmbraceEvent.stringForEventType(type)));
            return;
        }

        currentSession.addMessageId(messageId, type);
    }

    /**
     * Starts the heartbeat with no initial delay and then one run per second on a fresh
     * single-thread scheduler.
     */
    synchronized void enable() {
        //only run this if manager isn't enabled
        if (!isManagerEnabled) {
            executorService = Executors.newScheduledThreadPool(1);
            sessionHeartbeatTimer = executorService.scheduleAtFixedRate(processSessionHeartbeatRunnable, 0, SESSION_HEARTBEAT_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
            isManagerEnabled = true;
        }
    }

    /**
     * Stops the heartbeat, then waits up to SHUTDOWN_TIMEOUT_MS for the executor before forcing it
     * down. If the wait is interrupted, it forces shutdown and restores the interrupt flag for the
     * caller.
     */
    synchronized void disable(boolean isDisabledFromConfig) {
        //only run this if manager isn't disabled
        if (isManagerEnabled) {
            try {
                if (sessionHeartbeatTimer != null) {
                    sessionHeartbeatTimer.cancel(true);
                }
                executorService.shutdown();
                if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    EmbraceLogger.logWarning("Executor service was not safely terminated.");
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                EmbraceLogger.logWarning("Error while shutting down executor", e);
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }

            // When disabled from config, the current session is dropped from the cache, so the
            // next startup does not resend it; otherwise it stays cached.
            if (isDisabledFromConfig && currentSession != null) {
                unsentSessions.remove(currentSession.getSessionId());

                try {
                    saveUnsentSessions();
                } catch (EmbraceSdkException e) {
                    EmbraceLogger.logWarning("Error while saving unsent sessions", e);
                }
            }

            isManagerEnabled = false;
        }
    }

    /**
     * Returns false without capturing when screenshots are off, the app is in the background, or a
     * capture happened within the last three seconds. Otherwise it captures the foreground
     * activity and returns true.
     */
    boolean triggerEventSnapshot(String messageId, EmbScreenshotReason embScreenshotReason) throws EmbraceSdkException {
        if (!EmbraceManager.getInstance().isScreenshotsEnabled() || ApplicationStateManager.getManager().isInBackground() || recentScreenshotTaken) {
            EmbraceLogger.logDebug("screenshots disabled or cooling down");
            return false;
        }
        
        //true if we were not "cooling down"
        //start the "cool down"
        Handler handler = new Handler(Looper.getMainLooper());
        // The cooldown reset is posted to the main looper before the capture, so it runs on the
        // main thread three seconds later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recentScreenshotTaken = false;
            }
        }, SCREENSHOT_COOLDOWN_INTERVAL_IN_MILLISECONDS);

        sendScreenshot(messageId, embScreenshotReason, EmbraceManager.getInstance().getForegroundActivity());
        // The flag is set only after sendScreenshot returns; if that throws, no cooldown starts.
        recentScreenshotTaken = true;
        return true;
    }

    /**
     * Encodes the bitmap as JPEG and recycles it, so the caller must not use the bitmap after this
     * call; a null bitmap gives null bytes.
     */
    byte[] processScreenshot(Bitmap screenshot) {
        if (screenshot == null) {
            EmbraceLogger.logWarning("asked to process null screenshot, aborting");
            return null;
        }

        EmbraceLogger.logDebug("processing screenshot");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        screenshot.compress(Bitmap.CompressFormat.JPEG, SCREENSHOT_JPEG_COMPRESSION_VALUE, stream);
        screenshot.recycle();
        return stream.toByteArray();
    }

    void sendScreenshot(String messageId, EmbScreenshotReason reason, Activity activity) throws EmbraceSdkException {
        byte[] data = processScreenshot(takeScreenshot(activity));

        // For MOMENT_LATE the message id goes into the first id argument of Screenshot, and for
        // LOG into the second; the other argument is null. The data may be null when no view could
        // be captured.
        EmbraceServer.getInstance().sendScreenshot(new Screenshot(reason == EmbScreenshotReason.MOMENT_LATE ? messageId : null,
                reason == EmbScreenshotReason.MOMENT_LATE ? null : messageId,
                data), null);
    }

    /**
     * This returns null when there is no activity or no decor view, or when the view is not laid
     * out yet: createBitmap throws on a zero width or height.
     */
    Bitmap takeScreenshot(Activity activity) throws EmbraceSdkException {
        if (activity != null) {
            View view = activity.getWindow().getDecorView();
            if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {

                // Create a bitmap and draw the view hierarchy on it.
                Bitmap screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(screenshot);
                view.draw(canvas);

                return screenshot;
            }
        }

        return null;
    }

    /**
     * Returns each frame of the calling thread's stack as its toString form, in the order
     * getStackTrace gives them.
     */
    List<String> getStackTraceForCurrentThread() {
        List<String> stackTrace = new ArrayList<>();
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackElement : stackTraceElements) {
            stackTrace.add(stackElement.toString());
        }
        return stackTrace;
    }

    enum EmbScreenshotReason {
        MOMENT_LATE, LOG
    }

    /**
     * Only sessions left from earlier runs are resent, because the current session is removed from
     * the map first. Each one gets the termination flag and its heartbeat-cached payloads, then
     * goes to the server's failed-session queue. The map is then cleared and the emptied cache
     * saved.
     */
    private synchronized void checkForUnsentSessions(boolean terminationMessage) throws EmbraceSdkException {
        getUnsentSessions();

        //current session will be in unsentSessions, we don't want to touch that one
        if (currentSession != null && unsentSessions.containsKey(currentSession.getSessionId())) {
            // At startup currentSession is normally null, so this only matters if the method runs
            // after a session exists.
            unsentSessions.remove(currentSession.getSessionId());
        }

        //only resend cached sessions when session messages are turned on
        if (!unsentSessions.isEmpty() && EmbraceManager.getInstance().shouldRecordMessageType(EmbraceManager.MessageType.SESSION)) {
            EmbraceLogger.logDebug(String.format("found %s unsent sessions in cache, sending to server",
                    unsentSessions.size()));
            // The cached payloads reflect the last heartbeat before the process stopped, not the
            // state at resend time.
            for (Session session : unsentSessions.values()) {
                session.setReceivedTermination(terminationMessage);
                session.addPayload(session.getCachedAppData(), "a");
                session.addPayload(session.getCachedUserData(), "u");
                session.addPayload(session.getCachedDeviceData(), "d");
                session.addPayload(session.getCachedPerformanceData(), "p");
                session.addPayload(session.getCachedBreadcrumbData(), "br");
            }

            //send unsent sessions
            EmbraceServer.getInstance().addFailedSessions(unsentSessions.values());
            // Cleared and saved only inside this branch, so when session messages are off the
            // cached sessions stay in memory and on disk for a later launch.
            unsentSessions.clear();
            saveUnsentSessions();
        }
    }

    /**
     * Leaves the end time unset and persists the session, so the next startup's
     * checkForUnsentSessions resends it with the termination flag.
     */
    synchronized void saveSessionAfterCrash() throws EmbraceSdkException {
        if (currentSession != null) {
            currentSession.endSession(false /* markEndTime */);
            unsentSessions.put(currentSession.getSessionId(), currentSession);
            saveUnsentSessions();
        }
    }

    private void addBreadcrumbsToSession(Session session) {
        JSONObject breadcrumbData = getBreadcrumbDataForSession(session);
        session.addPayload(breadcrumbData, "br");
    }

    private void addPerformanceMetaDataToSession(Session session) {
        JSONObject performanceData = getPerformanceDataForSession(session);
        session.addPayload(performanceData, "p");
    }

    /**
     * Collects view, tap and custom breadcrumbs for the session, each list capped by its own size
     * constant, into arrays under vb, tb and cb. A JSON error returns null instead of a partial
     * object.
     */
    private JSONObject getBreadcrumbDataForSession(Session session) {
        List<Breadcrumb> viewBreadcrumbs = BreadcrumbManager.getManager().getViewBreadcrumbsForSession(session, EmbracePrivateConstants.BREADCRUMB_VIEW_SIZE);
        JSONArray viewBreadcrumbPayloads = new JSONArray();
        for (Breadcrumb breadcrumb : viewBreadcrumbs) {
            viewBreadcrumbPayloads.put(breadcrumb.toJsonObject());
        }

        List<Breadcrumb> tapBreadcrumbs = BreadcrumbManager.getManager().getTapBreadcrumbsForSession(session, EmbracePrivateConstants.BREADCRUMB_TAP_SIZE);
        JSONArray tapBreadcrumbPayloads = new JSONArray();
        for (Breadcrumb breadcrumb : tapBreadcrumbs) {
            tapBreadcrumbPayloads.put(breadcrumb.toJsonObject());
        }

        List<Breadcrumb> customBreadcrumbs = BreadcrumbManager.getManager().getCustomBreadcrumbsForSession(session, EmbracePrivateConstants.CUSTOM_BREADCRUMB_SIZE);
        JSONArray customBreadcrumbPayloads = new JSONArray();
        for (Breadcrumb breadcrumb : customBreadcrumbs) {
            customBreadcrumbPayloads.put(breadcrumb.toJsonObject());
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("vb", viewBreadcrumbPayloads);
            jsonObject.put("tb", tapBreadcrumbPayloads);
            jsonObject.put("cb", customBreadcrumbPayloads);
        } catch (JSONException e) {
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Returns null for a null session or if any put fails, so callers attach either the full
     * performance object or nothing.
     */
    private JSONObject getPerformanceDataForSession(Session session) {
        if (session == null) {
            EmbraceLogger.logWarning("can't compute performance data without session");
            return null;
        }

        JSONObject performance = new JSONObject();
        try {
            // Battery level and system memory are current values, while the arrays that follow
            // hold only samples and intervals that fall within the session.
            performance.put("bt", PowerManager.getManager().getBatteryLevel());
            performance.put("ds", Device.getInstance().getSystemMemoryAsJson());

            List<IntervalMeasurement> cpu = ProcessManager.getManager().getCriticalIntervalsDuringSession(session);
            JSONArray cpuPayload = new JSONArray();
            for (IntervalMeasurement interval : cpu) {
                cpuPayload.put(interval.getServerPayload());
            }
            performance.put("cp", cpuPayload);

            List<MemorySample> memorySamples = MemoryManager.getManager().getMemorySamplesDuringSession(session);
            JSONArray memoryPayload = new JSONArray();
            for (MemorySample memorySample : memorySamples) {
                memoryPayload.put(memorySample.toJson());
            }
            performance.put("me", memoryPayload);

            List<SystemEvent> lowMemoryWarnings = MemoryManager.getManager().getMemoryWarningsDuringSession(session);
            JSONArray lowMemoryPayload = new JSONArray();
            for (SystemEvent systemEvent : lowMemoryWarnings) {
                lowMemoryPayload.put(systemEvent.toJson());
            }
            performance.put("mw", lowMemoryPayload);

            List<IntervalMeasurement> chargingIntervals = PowerManager.getManager().getChargingIntervalsDuringSession(session);
            JSONArray chargingPayload = new JSONArray();
            for (IntervalMeasurement interval : chargingIntervals) {
                chargingPayload.put(interval.getServerPayload());
            }
            performance.put("bc", chargingPayload);

            List<IntervalMeasurement> powerSaveModeIntervals = PowerManager.getManager().getPowerSaveModeIntervalsDuringSession(session);
            JSONArray powerSaveModeIntervalsJsonArray = new JSONArray();
            for (IntervalMeasurement embInterval : powerSaveModeIntervals) {
                powerSaveModeIntervalsJsonArray.put(embInterval.getServerPayload());
            }
            performance.put("lp", powerSaveModeIntervalsJsonArray);

            List<SystemEvent> batteryMeasurements = PowerManager.getManager().getBatteryMeasurementsDuringSession(session);
            JSONArray batteryPayload = new JSONArray();
            for (SystemEvent measurement : batteryMeasurements) {
                batteryPayload.put(measurement.toJson());
            }
            performance.put("bm", batteryPayload);

            List<IntervalMeasurement> netInterfaceIntervals = NetworkManager.getManager().getReachabilityIntervalsDuringSession(session);
            JSONArray netInterfacePayload = new JSONArray();
            for (IntervalMeasurement interval : netInterfaceIntervals) {
                netInterfacePayload.put(interval.getServerPayload());
            }
            performance.put("ns", netInterfacePayload);

            List<NetworkCall> networkCalls = NetworkManager.getManager().getRequestsDuringSession(session);
            // Network requests are nested as hr, then rd for the per-endpoint timeline and pr for
            // the problem requests.
            performance.put("nr", getNetworkRequestsJson(networkCalls));


            List<AnrInterval> anrIntervals = EmbraceManager.getInstance().getHealthMonitor().getAnrIntervalsForSession(session);
            JSONArray anrIntervalsPayload = new JSONArray();
            for (AnrInterval interval : anrIntervals) {
                anrIntervalsPayload.put(interval.getServerPayload());
            }
            performance.put("anr", anrIntervalsPayload);

        } catch (JSONException e) {
            performance = null;
        }

        return performance;
    }

    /**
     * Serializes each unsent session to its JSON string keyed by id and writes the whole map to
     * the cache file, so the file mirrors the map at this moment.
     */
    private synchronized void saveUnsentSessions() throws EmbraceSdkException {
        Map<String, String> unsentSessions = new HashMap<>();
        for (Map.Entry<String, Session> entry : this.unsentSessions.entrySet()) {
            unsentSessions.put(entry.getKey(), entry.getValue().toJson());
        }
        FileUtils.saveMapToFile(unsentSessions, FileCache.UNSENT_SESSIONS);
    }

    /**
     * Merges the file into the map; an entry whose id is already present is replaced by a new
     * Session built from the stored JSON.
     */
    private synchronized void getUnsentSessions() throws EmbraceSdkException {
        Map<String, String> unsentSessions = FileUtils.readMapFromFile(FileCache.UNSENT_SESSIONS);
        for (Map.Entry<String, String> entry : unsentSessions.entrySet()) {
            this.unsentSessions.put(entry.getKey(), new Session(entry.getValue()));
        }
    }

    /**
     * A JSON error here yields an empty object instead of null, so the network section is never
     * missing from the performance payload.
     */
    private JSONObject getNetworkRequestsJson(List<NetworkCall> networkCalls) {
        JSONObject networkRequest = new JSONObject();
        try {
            networkRequest.put("hr", getNetworkInfoJson(networkCalls));
        } catch (JSONException ex) {
            networkRequest = new JSONObject();
        }

        return networkRequest;
    }

    private JSONObject getNetworkInfoJson(List<NetworkCall> networkCalls) {
        JSONObject networkInfo = new JSONObject();
        try {
            networkInfo.put("rd", getNetworkRequestTimelineJson(networkCalls));
            networkInfo.put("pr", getProblematicNetworkRequestsJson(networkCalls));
        } catch (JSONException ex) {
            networkInfo = new JSONObject();
        }

        return networkInfo;
    }

    /**
     * Groups calls by a method_url key, skipping calls with no method, no URL, no status code, or
     * a client error. For example, two GET calls to /a returning 200 and 404 give key GET_/a with
     * a two-entry rq array and a group rc of 2. The group rc is a count, while each request's rc
     * is its status code.
     */
    private JSONObject getNetworkRequestTimelineJson(List<NetworkCall> networkCalls) {
        JSONObject timeline = new JSONObject();

        try {
            for (NetworkCall networkCall : networkCalls) {
                String method = networkCall.getHttpMethod();
                String url = networkCall.getUrlOriginPath();
                Integer statusCode = networkCall.getStatusCode();
                if (TextUtils.isEmpty(method) || TextUtils.isEmpty(url) || statusCode == null || networkCall.didClientError()) {
                    continue;
                }

                String methodUrl = String.format("%s_%s", method, url);
                if (!timeline.has(methodUrl)) {
                    timeline.put(methodUrl, new JSONObject());
                }

                JSONObject methodUrlInfo = timeline.getJSONObject(methodUrl);
                if (!methodUrlInfo.has("rq")) {
                    methodUrlInfo.put("rq", new JSONArray());
                }

                JSONArray methodUrlInfoRequests = methodUrlInfo.getJSONArray("rq");

                JSONObject request = new JSONObject();
                request.put("rc", networkCall.getStatusCode());
                request.put("st", networkCall.getStartTime());
                request.put("dur", networkCall.getElapsedTime());
                // putOpt leaves ti out when the trace id is null.
                request.putOpt("ti", networkCall.getTraceId());
                if (networkCall.getNetworkCaptureData() != null) {
                    request.put("nb", networkCall.getNetworkCaptureData().toJson());
                }
                methodUrlInfoRequests.put(request);

                // Adds one to the group's running count, treating a missing count as 0.
                methodUrlInfo.put("rc", methodUrlInfo.optInt("rc", 0) + 1);
            }
        } catch (JSONException e) {
            timeline = new JSONObject();
        }

        return timeline;
    }

    /**
     * Includes a call when it had a client error, returned a status of 300 or above, or took at
     * least the configured latency threshold. For example, with a threshold of 1000, a 200
     * response taking 1200 is included, and so is a fast 304.
     */
    private JSONArray getProblematicNetworkRequestsJson(List<NetworkCall> networkCalls) {
        JSONArray problemRequests = new JSONArray();
        int threshold = EmbraceManager.getInstance().getProblematicRequestLatency();

        for (NetworkCall networkCall : networkCalls) {
            if (networkCall.didClientError() || (networkCall.getStatusCode() != null && networkCall.getStatusCode() >= 300)
                    || networkCall.getElapsedTime() >= threshold) {
                problemRequests.put(networkCall.toJson());
            }
        }

        return problemRequests;
    }

    /**
     * Both the global recording switch and the SESSION message type must be on. Otherwise sends
     * are skipped. The startup's resend of cached sessions checks the message type alone, since
     * startup runs only when the SDK records and the switch turns on at its end.
     */
    private boolean shouldRecordSessionMessageType() {
        // The global switch is checked first, so its warning is logged instead of the message-type
        // one when both are off.
        if (!EmbraceManager.getInstance().shouldRecordEvents()) {
            EmbraceLogger.logWarning("Sdk is disabled, ignoring sending of session");
            return false;
        }

        if (!EmbraceManager.getInstance().shouldRecordMessageType(EmbraceManager.MessageType.SESSION)) {
            EmbraceLogger.logWarning("Session messages are disabled, ignoring unsent session sending.");
            return false;
        }

        return true;
    }
}
