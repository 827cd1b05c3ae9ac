/*
 * Uploads SDK data (user info, session starts, sessions, events and logs, screenshots, debug
 * messages) and fetches remote config, each request running as an EmbraceAsyncTask on the shared
 * AsyncTask thread pool. Each upload kind except user info has a bounded failure queue, which is
 * rewritten to a file cache on every addition and reloaded when the singleton is built. A queued
 * kind's error callback re-queues the item unless the server answered 413, and its success
 * callback starts draining through retryFailedRequests (for events, only after an end event).
 * Draining resends one item at a time and schedules the next step 500 ms after each success, while
 * the volatile attemptingRetries flag marks a running chain.
 */
package io.embrace.android.embracesdk;

import android.os.AsyncTask;
import android.os.Debug;

import io.embrace.android.embracesdk.helpers.EmbFileCache;
import io.embrace.android.embracesdk.helpers.EmbraceApiCallback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Process-wide singleton: the failure queues, the retry flag and the scheduler belong to this one
 * instance and are shared by every caller and by the retry scheduler thread.
 */
class EmbServer {
    /**
     * Capacity of each failure queue. Items go in only through forcePutLast and forcePutAll, so
     * what happens to an eleventh item is decided by EmbFixedSizeDeque.
     */
    private final static int FAILED_SESSIONS_LOG_MAX = 10;
    private final static int FAILED_EVENTS_LOG_MAX = 10;
    private final static int FAILED_SESSION_STARTS_LOG_MAX = 10;
    private final static int FAILED_SCREENSHOTS_LOG_MAX = 10;
    private final static int FAILED_DEBUG_MESSAGES_LOG_MAX = 10;

    private final static String EmbBaseUrlFormat = "%s://%s.%s";
    private final static String EmbUrlFormat = "%s/v%s/%s";
    private final static String EmbApiVersion = "1";
    private final static String EmbConfigApiVersion = "2";
    private final static String EmbApiScheme = "https";
    private final static String EmbApiHost = "collector.example";

    /**
     * Query appended to the config URL. String.format inserts the API key, OS version, version
     * code and device id verbatim, with no URL encoding.
     */
    private final static String EmbConfigUrlFormat = "%s?appId=%s&osVersion=%s&appVersion=%s&deviceId=%s";
    /**
     * Screenshot upload URL: images endpoint, API key, "moments" or "logs", then the story or log
     * id plus ".jpg", e.g. ".../v1/screenshot/KEY/moments/42.jpg" for story id 42.
     */
    final static String EmbScreenshotUrlFormat = "%s/%s/%s/%s.jpg";
    final static String EmbScreenshotMomentsPath = "moments";
    final static String EmbScreenshotLogsPath = "logs";
    final static String EmbJsonContentType = "application/json";

    /**
     * Identifier sent with each event request: the type abbreviation, a colon, then the story id.
     */
    private final static String EmbStoryIdHeaderFormat = "%s:%s";

    final static String EmbAppIdHeader = "X-EM-AID";
    final static String EmbDeviceIdHeader = "X-EM-DID";
    final static String EmbStoryIdHeader = "X-EM-SID";
    final static String EmbLogIdHeader = "X-EM-LID";

    /**
     * getEmbDataApiSubdomain swaps the data subdomain for its dev variant. The config and images
     * subdomains are fixed.
     */
    private final static String EmbDataApiSubdomain = "data";
    private final static String EmbDevModeDataApiSubdomain = "data-dev";
    private final static String EmbConfigApiSubdomain = "config";
    private final static String EmbImagesApiSubdomain = "images";

    private final static String EmbEventsApiPath = "log/events";
    private final static String EmbUsersApiPath = "log/users";
    private final static String EmbSessionsApiPath = "log/sessions";
    private final static String EmbLogsApiPath = "log/logging";
    private final static String EmbConfigApiPath = "config";
    private final static String EmbImagesApiPath = "screenshot";
    private final static String EmbDebugMessagesApiPath = "debugMessages";

    /**
     * Created eagerly when the class is initialized, so the first use of EmbServer runs the
     * constructor, including the file reads in restoreCachedFailures.
     */
    private static final EmbServer singleton = new EmbServer();
    /**
     * Used only to delay the next retry step. The HTTP work itself runs on the AsyncTask pool
     * returned by getExecutor.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Failed sends waiting for retry, one queue per kind. Items are added at the end and retries
     * take them from the front, so the oldest failure of a kind is resent first. Session starts
     * are kept as their raw payload maps.
     */
    private final EmbFixedSizeDeque<HashMap<String,String>> failedSessionsStarts =
            new EmbFixedSizeDeque<HashMap<String,String>>(FAILED_SESSION_STARTS_LOG_MAX);

    private final EmbFixedSizeDeque<EmbSession> failedSessions =
            new EmbFixedSizeDeque<EmbSession>(FAILED_SESSIONS_LOG_MAX);

    private final EmbFixedSizeDeque<EmbEvent> failedEvents =
            new EmbFixedSizeDeque<EmbEvent>(FAILED_EVENTS_LOG_MAX);

    private final EmbFixedSizeDeque<EmbScreenshot> failedScreenshots =
            new EmbFixedSizeDeque<EmbScreenshot>(FAILED_SCREENSHOTS_LOG_MAX);

    private final EmbFixedSizeDeque<EmbDebugMessage> failedDebugMessages =
            new EmbFixedSizeDeque<EmbDebugMessage>(FAILED_DEBUG_MESSAGES_LOG_MAX);

    /**
     * Written by retryFailedRequests on whichever thread runs it, including the scheduler thread,
     * and read by send callbacks and handleNetworkReachable. It is volatile because it crosses
     * threads.
     */
    private volatile boolean attemptingRetries = false;

    /**
     * Target of the delayed retry. It wraps retryFailedRequests because Runnable.run cannot throw
     * the checked EmbraceSdkException, so such failures are only logged.
     */
    private final Runnable retryFailedRequestsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                retryFailedRequests();
            } catch (EmbraceSdkException e) {
                EmbLogger.logDebug("Error while retrying sending of failed requests", e);
            }
        }
    };

    /**
     * Decides, together with the live debugger state, whether the data endpoints use the dev
     * subdomain.
     */
    final AppBuildConfig buildConfig;

    private EmbServer() {
        // initialize the build config
        Embrace.getInstance();
        buildConfig = new AppBuildConfig(Embrace.getContext());

        // Refills the queues from disk so that items which failed in an earlier run are retried.
        // This runs before the singleton is published, so it takes no lock.
        restoreCachedFailures();
    }

    static EmbServer getInstance() {
        return singleton;
    }

    /**
     * Every request in this class runs on AsyncTask's shared thread pool, so several requests can
     * be in flight at once.
     */
    static Executor getExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    /**
     * Fetches remote config. The request has no body or headers and its connection comes from
     * createRemoteConfigConnection. The caller's callback receives the outcome directly, with no
     * failure queueing or retry chain. An IOException while opening the connection is rethrown as
     * EmbraceSdkException.
     */
    void fetchConfigurationCompletion(final EmbraceApiCallback callback) throws EmbraceSdkException {
        EmbRequest request = remoteConfigRequest();

        if (request != null) {
            EmbraceAsyncTask asyncTask;
            try {
                asyncTask = new EmbraceAsyncTask(request.createRemoteConfigConnection(), request, callback);
            } catch (IOException e) {
                throw new EmbraceSdkException("couldn't fetch config", e);
            }
            // Returns as soon as the task is queued, so the caller learns the result only through
            // the callback.
            asyncTask.executeOnExecutor(getExecutor());
        } else {
            EmbLogger.logError("Could not create request for remote config fetch");
        }
    }

    /**
     * Sends the current user. Instead of a queue, failure is tracked by the needs-retry flag in
     * EmbSystemUtils: success clears it and an error or exception sets it, so retryFailedRequests
     * can later resend the user state as it is then. The optional callback takes no arguments. A
     * null URL or payload is logged and returns without touching the flag.
     */
    void sendUserMessageCompletion(final EmbUserCompletionMessageCallback callback) throws EmbraceSdkException {
        EmbLogger.logDebug("sending user information");

        String urlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointUsers);

        if (urlString == null) {
            EmbLogger.logError("null url for request to user endpoint, aborting");
            return;
        }

        // This map is built only for the debug log; the request body comes from toJsonObject on
        // the next line.
        Map<String, Object> userInfo = EmbUser.getInstance().mapRepresentation();
        EmbLogger.logDebug(String.format("user message payload: %s", userInfo.toString()));
        JSONObject payload = EmbUser.getInstance().toJsonObject();

        if (payload == null) {
            EmbLogger.logError("error encoding json for user message:");
            return;
        }

        try {
            // Headers are null. The body is the JSON text encoded with the platform default
            // charset, which is UTF-8 on Android.
            EmbRequest request = new EmbRequest(new URL(urlString),
                    null,
                    payload.toString().getBytes());
            EmbraceAsyncTask asyncTask = new EmbraceAsyncTask(request.createConnection(), request, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String message) {
                    EmbSystemUtils.getInstance().setUserMessageNeedsRetry(false);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(String errorMessage, int statusCode) {
                    EmbSystemUtils.getInstance().setUserMessageNeedsRetry(true);
                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                public void onException(Exception e) {
                    EmbSystemUtils.getInstance().setUserMessageNeedsRetry(true);
                    if (callback != null) {
                        callback.onError();
                    }
                }
            });
            asyncTask.executeOnExecutor(getExecutor());
        } catch (IOException e) {
            EmbLogger.logWarning("error while executing request", e);
            throw new EmbraceSdkException("error while executing request", e);
        }
    }

    /**
     * Sends a session-start payload, a raw map converted to JSON. On success it starts a retry
     * chain if none is running. On an error other than 413, or on any exception, the same map is
     * queued in failedSessionsStarts and cached. The caller's callback, if given, is told after
     * that bookkeeping.
     */
    void sendStartOfSession(final HashMap payload, final EmbraceApiCallback callback) throws EmbraceSdkException {
        String urlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointSessions);

        if (urlString == null) {
            EmbLogger.logError("null url for request to session endpoint, aborting");
            return;
        }

        if (payload == null) {
            EmbLogger.logError("error encoding json for session message");
            return;
        }

        try {
            EmbRequest request = new EmbRequest(new URL(urlString),
                    null,
                    new JSONObject(payload).toString().getBytes());

            EmbraceAsyncTask asyncTask = new EmbraceAsyncTask(request.createConnection(), request, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String message) throws Exception {
                    // During a retry chain the flag is already true, so a resent item does not
                    // start a second chain here; the retry callback drives the next step instead.
                    if(!attemptingRetries) {
                        retryFailedRequests();
                    }

                    if (callback != null) {
                        callback.onSuccess(message);
                    }
                }

                @Override
                public void onError(String errorMessage, int statusCode) throws Exception {
                    // A 413 means the body is too large, so the item is dropped rather than
                    // re-queued. Any other status re-queues it.
                    if (statusCode != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                        addFailedSessionStart(payload);
                    }

                    if (callback != null) {
                        callback.onError(errorMessage, statusCode);
                    }
                }

                @Override
                public void onException(Exception e) {
                    // An exception, such as an unreachable network, always re-queues the item,
                    // whatever caused it.
                    addFailedSessionStart(payload);

                    if (callback != null) {
                        callback.onException(e);
                    }
                }
            });
            asyncTask.executeOnExecutor(getExecutor());
        } catch (IOException e) {
            EmbLogger.logWarning("error while executing request", e);
            throw new EmbraceSdkException("error while executing request", e);
        }
    }

    /**
     * Sends a finished session. The flow is the same as sendStartOfSession, but it queues the
     * EmbSession object, which is cached as its toJson text. A null session or a null
     * serverPayload is logged and skipped, and serverPayload is called again to build the body.
     */
    void sendSession(final EmbSession session, final EmbraceApiCallback callback) throws EmbraceSdkException {
        String urlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointSessions);

        if (urlString == null) {
            EmbLogger.logError("null url for request to session endpoint, aborting");
            return;
        }

        if (session == null || session.serverPayload() == null) {
            EmbLogger.logError("error encoding json for session message");
            return;
        }

        try {
            EmbRequest request = new EmbRequest(new URL(urlString),
                    null,
                    session.serverPayload().toString().getBytes());

            EmbraceAsyncTask asyncTask = new EmbraceAsyncTask(request.createConnection(), request, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String message) throws Exception {
                    if(!attemptingRetries) {
                        retryFailedRequests();
                    }

                    if (callback != null) {
                        callback.onSuccess(message);
                    }
                }

                @Override
                public void onError(String errorMessage, int statusCode) throws Exception {
                    if (statusCode != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                        addFailedSession(session);
                    }

                    if (callback != null) {
                        callback.onError(errorMessage, statusCode);
                    }
                }

                @Override
                public void onException(Exception e) {
                    addFailedSession(session);

                    if (callback != null) {
                        callback.onException(e);
                    }
                }
            });
            asyncTask.executeOnExecutor(getExecutor());
        } catch (IOException e) {
            EmbLogger.logWarning("error while executing request", e);
            throw new EmbraceSdkException("error while executing request", e);
        }
    }

    /**
     * Sends an event or log. The event must not be null, because getType is called before any
     * check. Info and error logs go to log/logging with a log-id header, and all other types go to
     * log/events with a story-id header. Failure handling matches the other sends, but only a
     * successful end event starts a retry chain.
     */
    void sendEvent(final EmbEvent event, final EmbraceApiCallback callback) throws EmbraceSdkException {
        String urlString;
        switch (event.getType()) {
            case EmbEventTypeInfoLog:
            case EmbEventTypeErrorLog:
                urlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointLogs);
                break;
            default:
                urlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointEvents);
                break;
        }

        if (urlString == null) {
            EmbLogger.logError("null url for request to session endpoint, aborting");
            return;
        }

        // An event without a payload is logged and dropped; it is never queued, so it is never
        // retried.
        if (event.serverPayload() == null) {
            EmbLogger.logError("error encoding json for event message");
            return;
        }

        // E.g. abbreviation "x" and story id "42" give "x:42". The same string is stored under the
        // log or the story key, depending on the type.
        String storyIdentifier = String.format(EmbStoryIdHeaderFormat, event.getTypeAbbreviation(), event.getStoryId());

        try {
            EmbRequest request = new EmbRequest(new URL(urlString),
                    getHeadersForEventsRequest(storyIdentifier, event.getType()),
                    event.serverPayload().toString().getBytes()
            );

            EmbraceAsyncTask asyncTask = new EmbraceAsyncTask(request.createConnection(), request, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String message) throws Exception {
                    // Other event types succeed without draining the queues.
                    if (event.getType() == EmbEvent.EmbEventType.EmbEventTypeEnd && !attemptingRetries) {
                        retryFailedRequests();
                    }

                    if (callback != null) {
                        callback.onSuccess(message);
                    }
                }

                @Override
                public void onError(String errorMessage, int statusCode) throws Exception {
                    if (statusCode != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                        addFailedEvent(event);
                    }

                    if (callback != null) {
                        callback.onError(errorMessage, statusCode);
                    }
                }

                @Override
                public void onException(Exception e) {
                    addFailedEvent(event);

                    if (callback != null) {
                        callback.onException(e);
                    }
                }
            });
            asyncTask.executeOnExecutor(getExecutor());
        } catch (IOException e) {
            EmbLogger.logWarning("error while executing request", e);
            throw new EmbraceSdkException("error while executing request", e);
        }
    }

    /**
     * Sends a debug message to the debugMessages endpoint with no headers. Success and failure are
     * handled as for sessions, using failedDebugMessages.
     */
    void sendDebugMessage(final EmbDebugMessage embDebugMessage, final EmbraceApiCallback callback) throws EmbraceSdkException {
        String urlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointDebugMessages);
        if (urlString == null) {
            EmbLogger.logError("null url for request to debug messages endpoint, aborting");
            return;
        }

        if (embDebugMessage == null || embDebugMessage.getServerPayload() == null) {
            EmbLogger.logError("error encoding json for debug message");
            return;
        }

        try {
            EmbRequest request = new EmbRequest(new URL(urlString),
                    null,
                    embDebugMessage.getServerPayload().toString().getBytes()
            );

            EmbraceAsyncTask asyncTask = new EmbraceAsyncTask(request.createConnection(), request, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String message) throws Exception {
                    if(!attemptingRetries) {
                        retryFailedRequests();
                    }

                    if(callback != null) {
                        callback.onSuccess(message);
                    }
                }

                @Override
                public void onError(String errorMessage, int statusCode) throws Exception {
                    if(statusCode != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                        addFailedDebugMessages(embDebugMessage);
                    }

                    if(callback != null) {
                        callback.onError(errorMessage, statusCode);
                    }
                }

                @Override
                public void onException(Exception e) {
                    addFailedDebugMessages(embDebugMessage);

                    if(callback != null) {
                        callback.onException(e);
                    }
                }
            });
            asyncTask.executeOnExecutor(getExecutor());
        } catch (IOException e) {
            EmbLogger.logWarning("error while executing request", e);
            throw new EmbraceSdkException("error while executing request", e);
        }
    }

    private String urlStringForRequestToEndpoint(EmbEndpoint endpoint) {
        switch (endpoint) {
            case EmbEndpointConfig: {
                String baseUrlString = String.format(EmbBaseUrlFormat, EmbApiScheme, EmbConfigApiSubdomain, EmbApiHost);
                return String.format(EmbUrlFormat, baseUrlString, EmbConfigApiVersion, EmbConfigApiPath);
            }
            case EmbEndpointEvents: {
                String baseUrlString = String.format(EmbBaseUrlFormat, EmbApiScheme, getEmbDataApiSubdomain(), EmbApiHost);
                return String.format(EmbUrlFormat, baseUrlString, EmbApiVersion, EmbEventsApiPath);
            }
            case EmbEndpointUsers: {
                String baseUrlString = String.format(EmbBaseUrlFormat, EmbApiScheme, getEmbDataApiSubdomain(), EmbApiHost);
                return String.format(EmbUrlFormat, baseUrlString, EmbApiVersion, EmbUsersApiPath);
            }
            case EmbEndpointSessions: {
                String baseUrlString = String.format(EmbBaseUrlFormat, EmbApiScheme, getEmbDataApiSubdomain(), EmbApiHost);
                return String.format(EmbUrlFormat, baseUrlString, EmbApiVersion, EmbSessionsApiPath);
            }
            case EmbEndpointImages: {
                String baseUrlString = String.format(EmbBaseUrlFormat, EmbApiScheme, EmbImagesApiSubdomain, EmbApiHost);
                return String.format(EmbUrlFormat, baseUrlString, EmbApiVersion, EmbImagesApiPath);
            }
            case EmbEndpointLogs: {
                String baseUrlString = String.format(EmbBaseUrlFormat, EmbApiScheme, getEmbDataApiSubdomain(), EmbApiHost);
                return String.format(EmbUrlFormat, baseUrlString, EmbApiVersion, EmbLogsApiPath);
            }
            case EmbEndpointDebugMessages: {
                // Unlike the other data endpoints, this one uses EmbDataApiSubdomain directly, so
                // it stays on the production data subdomain even while debugging.
                String baseUrlString = String.format(EmbBaseUrlFormat, EmbApiScheme, EmbDataApiSubdomain, EmbApiHost);
                return String.format(EmbUrlFormat, baseUrlString, EmbApiVersion, EmbDebugMessagesApiPath);
            }
            default:
                return null;
        }
    }

    private EmbRequest remoteConfigRequest() throws EmbraceSdkException {
        String baseConfigUrl = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointConfig);
        if (baseConfigUrl == null) {
            EmbLogger.logError("null url for config endpoint, aborting");
            return null;
        }

        String configUrlString = String.format(EmbConfigUrlFormat,
                baseConfigUrl,
                EmbManager.getInstance().getApiKey(),
                EmbDevice.getInstance().getOperatingSystemVersionForRequest(),
                EmbDevice.getInstance().getVersionCodeForRequest(),
                EmbSystemUtils.getInstance().getDeviceId());
        URL configUrl = null;

        try {
            configUrl = new URL(configUrlString);
        } catch (MalformedURLException e) {
            throw new EmbraceSdkException("wrong configUrlString: " + configUrlString, e);
        }

        return new EmbRequest(configUrl);
    }

    /**
     * Uploads raw image bytes. The screenshot must not be null. It aborts with a log when both ids
     * are null or the data is null. Failures go to failedScreenshots as with the other sends, and
     * success starts a retry chain if none is running.
     */
    void sendScreenshot(final EmbScreenshot screenshot, final EmbraceApiCallback callback) throws EmbraceSdkException{
        String baseUrlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointImages);
        if (baseUrlString == null) {
            EmbLogger.logError("null url for request to images endpoint, aborting");
            return;
        }

        String fullUrlString;
        // The story id is checked first, so a screenshot that has both ids is filed under
        // "moments".
        if (screenshot.getStoryId() != null) {
            fullUrlString = String.format(EmbScreenshotUrlFormat, baseUrlString, EmbManager.getInstance().getApiKey(), EmbScreenshotMomentsPath, screenshot.getStoryId());
        } else if (screenshot.getLogId() != null) {
            fullUrlString = String.format(EmbScreenshotUrlFormat, baseUrlString, EmbManager.getInstance().getApiKey(), EmbScreenshotLogsPath, screenshot.getLogId());
        } else {
            EmbLogger.logError("null story id and log id for request to images endpoint, aborting");
            return;
        }

        // Checked only after the URL is built; a screenshot without data is dropped and never
        // queued.
        if (screenshot.getData() == null) {
            EmbLogger.logError("null image data request to images endpoint, aborting");
            return;
        }

        try {
            // Headers come from getHeadersForScreenshotRequest, which checks the log id first, so
            // a screenshot with both ids goes to the moments URL but carries the log-id header.
            EmbRequest request = new EmbRequest(
                    new URL(fullUrlString),
                    getHeadersForScreenshotRequest(screenshot),
                    screenshot.getData()
            );
            EmbraceAsyncTask asyncTask = new EmbraceAsyncTask(request.createConnection(), request, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String message) throws Exception {
                    if (!attemptingRetries) {
                        retryFailedRequests();
                    }

                    if (callback != null) {
                        callback.onSuccess(message);
                    }
                }

                @Override
                public void onError(String errorMessage, int statusCode) throws Exception {
                    if (statusCode != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                        addFailedScreenshots(screenshot);
                    }

                    if (callback != null) {
                        callback.onError(errorMessage, statusCode);
                    }
                }

                @Override
                public void onException(Exception e) {
                    addFailedScreenshots(screenshot);

                    if (callback != null) {
                        callback.onException(e);
                    }
                }
            });
            asyncTask.executeOnExecutor(getExecutor());
        } catch (IOException e) {
            EmbLogger.logWarning("error while executing request", e);
            throw new EmbraceSdkException("error while executing request", e);
        }
    }

    /**
     * Appends a failed event and rewrites the whole events cache. It is synchronized on the same
     * monitor as the pops in retryFailedRequests, so additions and removals do not interleave. An
     * InterruptedException is logged, and the cache is still rewritten from whatever the queue
     * holds.
     */
    private synchronized void addFailedEvent(EmbEvent event) {
        try {
            failedEvents.forcePutLast(event);
        } catch (InterruptedException exception) {
            EmbLogger.logError("Error while adding failed event", exception);
        }

        cacheFailedEvents();
    }

    /**
     * Same pattern for sessions; the cache stores each session's toJson text.
     */
    private synchronized void addFailedSession(EmbSession session) {
        try {
            failedSessions.forcePutLast(session);
        } catch (InterruptedException exception) {
            EmbLogger.logError("Error while adding failed session", exception);
        }

        cacheFailedSessions();
    }

    /**
     * Same pattern for session-start maps, which are saved to file as the queue itself.
     */
    private synchronized void addFailedSessionStart(HashMap payload) {
        try {
            failedSessionsStarts.forcePutLast(payload);
        } catch (InterruptedException exception) {
            EmbLogger.logError("Error while adding failed session start", exception);
        }

        cacheFailedSessionsStarts();
    }

    /**
     * Package-visible bulk add. A null or empty collection only logs a warning and leaves the
     * queue and cache untouched. Otherwise all items go through forcePutAll and the cache is
     * rewritten once.
     */
    synchronized void addFailedSessions(Collection<EmbSession> sessions) {
        if (sessions == null || sessions.size() == 0) {
            EmbLogger.logWarning("no additional failed sessions to add");
            return;
        }

        try {
            failedSessions.forcePutAll(sessions);
        } catch (InterruptedException exception) {
            EmbLogger.logError("Error while adding failed sessions found in cache", exception);
        }

        cacheFailedSessions();
    }

    /**
     * Same pattern for screenshots, which are saved as objects.
     */
    private synchronized void addFailedScreenshots(EmbScreenshot screenshot) {
        try {
            failedScreenshots.forcePutLast(screenshot);
        } catch (InterruptedException exception) {
            EmbLogger.logError("Error while adding failed screenshot", exception);
        }

        cacheFailedScreenshots();
    }

    /**
     * Same pattern for debug messages, which are saved as payload strings.
     */
    private synchronized void addFailedDebugMessages(EmbDebugMessage embDebugMessage) {
        try {
            failedDebugMessages.forcePutLast(embDebugMessage);
        } catch (InterruptedException exception) {
            EmbLogger.logError("Error while adding failed debug message", exception);
        }

        cacheFailedDebugMessages();
    }

    /**
     * Loads each of the five caches on its own: a read failure for one kind is logged and the rest
     * still load. Each reader must match the format its cacheFailed method writes.
     */
    private void restoreCachedFailures() {
        try {
            failedEvents.forcePutAll(getCacheFailedEvents());
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("No failed events found in cache", e);
        } catch (InterruptedException exception) {
            EmbLogger.logError("Error while adding failed events found in cache", exception);
        }

        try {
            failedSessions.forcePutAll(getCacheFailedSessions());
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("No failed sessions found in cache", e);
        } catch (InterruptedException exception) {
            EmbLogger.logError("Error while adding failed sessions found in cache", exception);
        }

        try {
            failedSessionsStarts.forcePutAll(getCacheFailedSessionsStarts());
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("No failed session starts found in cache", e);
        } catch (InterruptedException exception) {
            EmbLogger.logError("Error while adding failed session starts found in cache", exception);
        }

        try {
            failedScreenshots.forcePutAll(getCacheFailedScreenshots());
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("No failed screenshots found in cache", e);
        } catch (InterruptedException exception) {
            EmbLogger.logError("Error while adding failed screenshots found in cache", exception);
        }

        try {
            failedDebugMessages.forcePutAll(getCacheFailedDebugMessages());
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("No failed debug messages found in cache", e);
        } catch (InterruptedException exception) {
            EmbLogger.logError("Error while adding failed debug messages found in cache", exception);
        }
    }

    /**
     * Writes the queue of maps directly; getCacheFailedSessionsStarts reads it back as a
     * collection of maps.
     */
    private void cacheFailedSessionsStarts() {
        try {
            EmbFileUtils.saveCollectionToFile(failedSessionsStarts,
                    EmbFileCache.EmbFileCacheFailedSessionStartMessages);
            EmbLogger.logDebug(String.format("wrote %s failed session starts to cache", failedSessionsStarts.size()));
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("error while saving failed session starts", e);
        }
    }

    /**
     * Each save replaces the file with the full current queue, so a removal reaches disk only when
     * a later save runs, such as in a retry success callback. The local list shadows the field;
     * this.failedSessions is the queue.
     */
    private void cacheFailedSessions() {
        try {
            List<String> failedSessions = new ArrayList<String>();
            for (EmbSession session : this.failedSessions) {
                failedSessions.add(session.toJson());
            }
            EmbFileUtils.saveCollectionToFile(failedSessions, EmbFileCache.EmbFileCacheFailedSessions);
            EmbLogger.logDebug(String.format("wrote %s failed sessions to cache", failedSessions.size()));
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("error while saving failed sessions", e);
        }
    }

    /**
     * Events are stored as their serverPayload strings and rebuilt with new EmbEvent(String) on
     * load, so each queued event needs a non-null payload here.
     */
    private void cacheFailedEvents() {
        try {
            List<String> failedEvents = new ArrayList<String>();
            for (EmbEvent event : this.failedEvents) {
                failedEvents.add(event.serverPayload().toString());
            }
            EmbFileUtils.saveCollectionToFile(failedEvents, EmbFileCache.EmbFileCacheFailedEvents);
            EmbLogger.logDebug(String.format("wrote %s failed events to cache", this.failedEvents.size()));
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("error while saving failed events", e);
        }
    }

    /**
     * Screenshots are saved as objects rather than strings and are read back by a direct cast.
     */
    private void cacheFailedScreenshots() {
        try {
            EmbFileUtils.saveCollectionToFile(failedScreenshots, EmbFileCache.EmbFileCacheFailedScreenshots);
            EmbLogger.logDebug(String.format("wrote %s failed screenshots to cache", failedScreenshots.size()));
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("error while saving failed screenshots", e);
        }
    }

    /**
     * Debug messages are stored as payload strings and rebuilt through new
     * EmbDebugMessage(String).
     */
    private void cacheFailedDebugMessages() {
        try {
            List<String> failedDebugMessages = new ArrayList<String>();
            for (EmbDebugMessage embDebugMessage : this.failedDebugMessages) {
                failedDebugMessages.add(embDebugMessage.getServerPayload().toString());
            }
            EmbFileUtils.saveCollectionToFile(failedDebugMessages, EmbFileCache.EmbFileCacheFailedDebugMessages);
            EmbLogger.logDebug(String.format("wrote %s failed debug messages to cache", this.failedDebugMessages.size()));
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("error while saving failed debug messages", e);
        }
    }

    /**
     * The cast through Collection<?> is unchecked: a file with other element types fails later
     * with ClassCastException when the elements are used, not here.
     */
    @SuppressWarnings("unchecked")
    private Collection<HashMap<String,String>> getCacheFailedSessionsStarts() throws EmbraceSdkException {
        return (Collection<HashMap<String,String>>) (Collection<?>)
                EmbFileUtils.readCollectionFromFile(EmbFileCache.EmbFileCacheFailedSessionStartMessages);
    }

    /**
     * Rebuilds each session from the JSON string written by cacheFailedSessions; a non-String
     * element throws ClassCastException inside the loop.
     */
    @SuppressWarnings("unchecked")
    private Collection<EmbSession> getCacheFailedSessions() throws EmbraceSdkException {
        List<EmbSession> failedSessions = new ArrayList<EmbSession>();
        for (String session : (Collection<String>) (Collection<?>) EmbFileUtils.readCollectionFromFile(
                EmbFileCache.EmbFileCacheFailedSessions)) {
            failedSessions.add(new EmbSession(session));
        }

        return failedSessions;
    }

    /**
     * Rebuilds events from their cached payload strings through new EmbEvent(String).
     */
    @SuppressWarnings("unchecked")
    private Collection<EmbEvent> getCacheFailedEvents() throws EmbraceSdkException {
        List<EmbEvent> failedEvents = new ArrayList<EmbEvent>();
        for (String event : (Collection<String>) (Collection<?>) EmbFileUtils.readCollectionFromFile(
                EmbFileCache.EmbFileCacheFailedEvents)) {
            failedEvents.add(new EmbEvent(event));
        }

        return failedEvents;
    }

    /**
     * Copies the cached screenshots into a fresh list unchanged, since they were saved as objects.
     */
    @SuppressWarnings("unchecked")
    private Collection<EmbScreenshot> getCacheFailedScreenshots() throws EmbraceSdkException {
        List<EmbScreenshot> failedScreenshots = new ArrayList<EmbScreenshot>();
        for (EmbScreenshot screenshot : (Collection<EmbScreenshot>)(Collection<?>) EmbFileUtils.readCollectionFromFile(
                EmbFileCache.EmbFileCacheFailedScreenshots)) {
            failedScreenshots.add(screenshot);
        }

        return failedScreenshots;
    }

    /**
     * Rebuilds debug messages from their cached payload strings.
     */
    @SuppressWarnings("unchecked")
    private Collection<EmbDebugMessage> getCacheFailedDebugMessages() throws EmbraceSdkException {
        List<EmbDebugMessage> failedDebugMessages = new ArrayList<EmbDebugMessage>();
        for (String debugMessage : (Collection<String>)(Collection<?>) EmbFileUtils.readCollectionFromFile(
                EmbFileCache.EmbFileCacheFailedDebugMessages)) {
            failedDebugMessages.add(new EmbDebugMessage(debugMessage));
        }

        return failedDebugMessages;
    }

    /**
     * Removes and returns the oldest queued event, or null when the queue is empty. The item stays
     * off the queue unless a failed resend adds it back at the end. The other pop methods work the
     * same way for their queues.
     */
    private synchronized EmbEvent popFailedEvent() {
        if (failedEvents.size() < 1) {
            return null;
        }

        return failedEvents.removeFirst();
    }

    private synchronized EmbSession popFailedSession() {
        if (failedSessions.size() < 1) {
            return null;
        }

        return failedSessions.removeFirst();
    }

    private synchronized HashMap popFailedSessionStart() {
        if (failedSessionsStarts.size() < 1) {
            return null;
        }

        return failedSessionsStarts.removeFirst();
    }

    private synchronized EmbScreenshot popFailedScreenshot() {
        if (failedScreenshots.size() < 1) {
            return null;
        }

        return failedScreenshots.removeFirst();
    }

    private synchronized EmbDebugMessage popFailedDebugMessage() {
        if (failedDebugMessages.size() < 1) {
            return null;
        }

        return failedDebugMessages.removeFirst();
    }

    /**
     * Runs one retry step. It pops at most one item, trying events, session starts, sessions,
     * screenshots, debug messages and then the user message, and returns after starting one send.
     * Success rewrites that kind's cache and schedules the next step 500 ms later. Failure clears
     * the flag and ends the chain. E.g. with two failed events, one session and no pending user
     * retry, the steps send event, event, session, then find nothing and clear the flag.
     */
    private synchronized void retryFailedRequests() throws EmbraceSdkException {
        // Set before any pop. When no queue has work, the final branch clears it again.
        attemptingRetries = true;

        // The popped event is not removed from the cache file until the retry succeeds, so if the
        // process stops mid-send the file still lists it.
        final EmbEvent retryEvent = popFailedEvent();
        if (retryEvent != null) {
            EmbLogger.logDebug(String.format("going to retry previously failed event %s", retryEvent.getStoryId()));
            sendEvent(retryEvent, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String message) throws Exception {
                    EmbLogger.logDebug("event retry succeeded, will keep retrying failed messages");
                    // Writes the shorter queue to disk now that the server has accepted the popped
                    // event.
                    cacheFailedEvents();
                    scheduleSendingOfFailedRequests();
                }

                @Override
                public void onError(String errorMessage, int statusCode) throws Exception {
                    EmbLogger.logDebug("event retry failed, stopping retries for now");
                    // sendEvent has already put it back, unless it was too large.
                    attemptingRetries = false;
                }

                @Override
                public void onException(Exception e) {
                    EmbLogger.logDebug("event retry failed, stopping retries for now");
                    attemptingRetries = false;
                }
            });
            return;
        }

        // Session starts are resent only once the events queue is empty.
        final HashMap retrySessionStart = popFailedSessionStart();
        if (retrySessionStart != null) {
            EmbLogger.logDebug(String.format("going to retry previously failed session start %s", retrySessionStart));
            sendStartOfSession(retrySessionStart, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String message) throws Exception {
                    EmbLogger.logDebug("event retry succeeded, will keep retrying failed messages");
                    cacheFailedSessionsStarts();
                    scheduleSendingOfFailedRequests();
                }

                @Override
                public void onError(String errorMessage, int statusCode) throws Exception {
                    EmbLogger.logDebug("session start retry failed, stopping retries for now");
                    // sendStartOfSession has already put it back, unless it was too large.
                    attemptingRetries = false;
                }

                @Override
                public void onException(Exception e) {
                    EmbLogger.logDebug("session start retry failed, stopping retries for now");
                    attemptingRetries = false;
                }
            });
            return;
        }

        final EmbSession retrySession = popFailedSession();
        if (retrySession != null) {
            EmbLogger.logDebug(String.format("going to retry previously failed session %s", retrySession.getSessionId()));
            sendSession(retrySession, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String message) throws Exception {
                    EmbLogger.logDebug("session retry succeeded, will keep retrying failed messages");
                    cacheFailedSessions();
                    scheduleSendingOfFailedRequests();
                }

                @Override
                public void onError(String errorMessage, int statusCode) throws Exception {
                    EmbLogger.logDebug("session retry failed, stopping retries for now");
                    // sendSession has already put it back, unless it was too large.
                    attemptingRetries = false;
                }

                @Override
                public void onException(Exception e) {
                    EmbLogger.logDebug("session retry failed, stopping retries for now");
                    attemptingRetries = false;
                }
            });
            return;
        }

        // Screenshots wait until events, session starts and sessions are all drained.
        final EmbScreenshot retryScreenshot = popFailedScreenshot();
        if (retryScreenshot != null) {
            EmbLogger.logDebug(String.format("going to retry previously failed screenshot %s", retryScreenshot.getStoryId()));
            sendScreenshot(retryScreenshot, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String message) throws Exception {
                    EmbLogger.logDebug("screenshot retry succeeded, will keep retrying failed messages");
                    cacheFailedScreenshots();
                    scheduleSendingOfFailedRequests();
                }

                @Override
                public void onError(String errorMessage, int statusCode) throws Exception {
                    EmbLogger.logDebug("screenshot retry failed, stopping retries for now");
                    // sendScreenshot has already put it back, unless it was too large.
                    attemptingRetries = false;
                }

                @Override
                public void onException(Exception e) {
                    EmbLogger.logDebug("screenshot retry failed, stopping retries for now");
                    attemptingRetries = false;
                }
            });
            return;
        }

        final EmbDebugMessage retryEmbDebugMessage = popFailedDebugMessage();
        if (retryEmbDebugMessage != null) {
            EmbLogger.logDebug("going to retry previously failed debug message");
            sendDebugMessage(retryEmbDebugMessage, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String message) throws Exception {
                    EmbLogger.logDebug("debug message retry succeeded, will keep retrying failed messages");
                    cacheFailedDebugMessages();
                    scheduleSendingOfFailedRequests();
                }

                @Override
                public void onError(String errorMessage, int statusCode) throws Exception {
                    EmbLogger.logDebug("debug message retry failed, stopping retries for now");
                    // sendDebugMessage has already put it back, unless it was too large.
                    attemptingRetries = false;
                }

                @Override
                public void onException(Exception e) {
                    EmbLogger.logDebug("debug message retry failed, stopping retries for now");
                    attemptingRetries = false;
                }
            });
            return;
        }

        // Reached only when all five queues are empty. The flag is cleared before sending;
        // sendUserMessageCompletion's own handlers set it from the outcome, and onError below sets
        // it again.
        if (EmbSystemUtils.getInstance().userMessageNeedsRetry()) {
            EmbLogger.logDebug("going to retry previously failed user update");
            EmbSystemUtils.getInstance().setUserMessageNeedsRetry(false);

            sendUserMessageCompletion(new EmbUserCompletionMessageCallback() {
                @Override
                public void onSuccess() {
                    EmbLogger.logDebug("user retry succeeded, will keep retrying failed messages");
                    scheduleSendingOfFailedRequests();
                }

                @Override
                public void onError() {
                    EmbLogger.logDebug("user message retry failed, stopping retries for now");
                    EmbSystemUtils.getInstance().setUserMessageNeedsRetry(true);
                    attemptingRetries = false;
                }
            });
        } else {
            EmbLogger.logDebug("no retries left");
            attemptingRetries = false;
        }
    }

    /**
     * Runs the next retry step on the single scheduler thread 500 ms later, outside the caller's
     * lock.
     */
    private void scheduleSendingOfFailedRequests() {
        executorService.schedule(retryFailedRequestsRunnable, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Starts a chain only if none is running. It is synchronized on the same monitor as
     * retryFailedRequests, so the flag check and the start do not interleave with another step.
     */
    synchronized void handleNetworkReachable() {
        // retry the next failed request
        if (!attemptingRetries) {
            try {
                retryFailedRequests();
            } catch (EmbraceSdkException e) {
                EmbLogger.logDebug("Error while retrying sending of failed requests", e);
            }
        }
    }

    /**
     * Picks the header key by event type: info and error logs get "log_id_header" and all other
     * types get "story_id_header", each mapped to the "abbreviation:storyId" string. The keys are
     * passed to EmbRequest as given.
     */
    private Map<String, String> getHeadersForEventsRequest(String storyIdentifier, EmbEvent.EmbEventType eventType) {
        Map<String, String> map = new HashMap<String, String>();
        if (eventType == EmbEvent.EmbEventType.EmbEventTypeInfoLog || eventType == EmbEvent.EmbEventType.EmbEventTypeErrorLog) {
            map.put("log_id_header", storyIdentifier);
        } else {
            map.put("story_id_header", storyIdentifier);
        }

        return map;
    }

    /**
     * The log id takes precedence over the story id; with neither, only the content type is set.
     * The content type marks the body as raw bytes.
     */
    private Map<String, String> getHeadersForScreenshotRequest(EmbScreenshot screenshot) {
        Map<String, String> map = new HashMap<String, String>();
        if (screenshot.getLogId() != null) {
            map.put("log_id_header", screenshot.getLogId());
        } else if (screenshot.getStoryId() != null) {
            map.put("story_id_header", screenshot.getStoryId());
        }

        map.put("internal_content_type", "application/octet-stream");
        return map;
    }

    /**
     * Returns "data-dev" only when the app build is debug and a debugger is attached or awaited;
     * otherwise, including on release builds, it returns "data". It is evaluated on every URL
     * build, so the result can change while the app runs.
     */
    private String getEmbDataApiSubdomain() {
        if (buildConfig.isDebug() && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
            return EmbDevModeDataApiSubdomain;
        }

        return EmbDataApiSubdomain;
    }
}
