/*
 * Sends SDK payloads to remote HTTP endpoints as async tasks and keeps the ones that fail so they
 * can be resent later. Each send builds a URL for its endpoint kind, wraps the body in an
 * EmbraceApiRequest and runs an EmbraceAsyncTask on a shared executor. That task's callback
 * requeues the payload on an error or exception. Failed payloads sit in five bounded in-memory
 * deques; each add writes its deque to a cache file, and the singleton reloads those files when it
 * is built. A retry chain resends one queued item per pass and schedules the next pass after each
 * success. It is started by a successful send (for events, only an END event) or by
 * handleNetworkReachable, and the volatile attemptingRetries flag stops a second chain from
 * starting while one is running.
 */
package io.embrace.android.embracesdk;

import android.os.Debug;

import io.embrace.android.embracesdk.cache.file.CollectionFileCacheReader;
import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;
import io.embrace.android.embracesdk.helpers.EmbraceApiCallback;
import io.embrace.android.embracesdk.helpers.FileCache;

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
 * An eagerly built singleton. Its mutable queue state is guarded by this instance's monitor: every
 * add and pop method is synchronized, and so are retryFailedRequests and handleNetworkReachable.
 * Network work itself runs on executors outside that lock.
 */
class EmbraceServer {

    // how many failed payloads to store/retry
    private static final int FAILED_SESSIONS_LOG_MAX = 10;
    /**
     * Each queue kind gets its own limit, even though all five are currently 10.
     */
    private static final int FAILED_EVENTS_LOG_MAX = 10;
    private static final int FAILED_SESSION_STARTS_LOG_MAX = 10;
    private static final int FAILED_SCREENSHOTS_LOG_MAX = 10;
    private static final int FAILED_DEBUG_MESSAGES_LOG_MAX = 10;

    // url format
    private static final String BASE_URL_FORMAT = "%s://%s.%s";
    private static final String URL_FORMAT = "%s/v%s/%s";

    // api path versions
    private static final String API_VERSION = "1";
    /**
     * Only the config endpoint uses version 2. Every other endpoint is built with API_VERSION.
     */
    private static final String CONFIG_API_VERSION = "2";

    // api scheme
    private static final String API_SCHEME = "https";

    // api host
    private static final String API_HOST = "emb-api.com";

    // remote configuration format
    private static final String CONFIG_URL_FORMAT = "%s?appId=%s&osVersion=%s&appVersion=%s&deviceId=%s";
    /**
     * Takes the images endpoint URL, the app id, a moments or logs segment, and an id. This gives
     * "<images url>/<appId>/moments/<storyId>.jpg" for a story, or the logs variant for a log.
     */
    private static final String SCREENSHOT_URL_FORMAT = "%s/%s/%s/%s.jpg";
    private static final String SCREENSHOT_MOMENTS_PATH = "moments";
    private static final String SCREENSHOT_LOGS_PATH = "logs";
    /**
     * Joins the event type abbreviation and the story id with a colon. For example, abbreviation A
     * and story id S give "A:S", which is then sent as the id header value.
     */
    private static final String STORY_ID_HEADER_FORMAT = "%s:%s";

    // subdomain
    private static final String DATA_API_SUBDOMAIN = "data";
    /**
     * Picked by getEmbDataApiSubdomain only for debug builds that have a debugger attached or
     * awaited. Config and images always use their own subdomains.
     */
    private static final String DEV_MODE_DATA_API_SUBDOMAIN = "data-dev";
    private static final String CONFIG_API_SUBDOMAIN = "config";
    private static final String IMAGES_API_SUBDOMAIN = "images";

    // paths
    private static final String EVENTS_API_PATH = "log/events";
    private static final String USERS_API_PATH = "log/users";
    private static final String SESSIONS_API_PATH = "log/sessions";
    private static final String LOGS_API_PATH = "log/logging";
    private static final String CONFIG_API_PATH = "config";
    private static final String IMAGES_API_PATH = "screenshot";
    private static final String DEBUG_MESSAGES_API_PATH = "debugMessages";

    // singleton
    private static final EmbraceServer singleton = new EmbraceServer();
    /**
     * A single-thread scheduler used only by scheduleSendingOfFailedRequests. Because it has one
     * thread, delayed retry passes run one after another and never in parallel.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * In-memory copies of payloads whose send failed, each built with its capacity constant. New
     * items go to the tail, and retries take from the head, so the oldest failure is resent first.
     */
    private final FixedSizeDeque<JSONObject> failedSessionStarts = new FixedSizeDeque<>(FAILED_SESSION_STARTS_LOG_MAX);
    private final FixedSizeDeque<Session> failedSessions = new FixedSizeDeque<>(FAILED_SESSIONS_LOG_MAX);
    private final FixedSizeDeque<EmbraceEvent> failedEvents = new FixedSizeDeque<>(FAILED_EVENTS_LOG_MAX);
    private final FixedSizeDeque<Screenshot> failedScreenshots = new FixedSizeDeque<>(FAILED_SCREENSHOTS_LOG_MAX);
    private final FixedSizeDeque<DebugMessage> failedDebugMessages = new FixedSizeDeque<>(FAILED_DEBUG_MESSAGES_LOG_MAX);

    /**
     * True while a retry chain is active. It is volatile because the async callbacks read it
     * without holding the lock. Every send's success handler checks it, so a success during a
     * chain does not start a nested one.
     */
    private volatile boolean attemptingRetries = false;
    /**
     * Entry point for the delayed retry passes. It catches EmbraceSdkException because
     * Runnable.run cannot throw checked exceptions, and only logs it at debug level.
     */
    private final Runnable retryFailedRequestsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                retryFailedRequests();
            } catch (EmbraceSdkException exception) {
                EmbraceLogger.logDebug("Error while retrying sending of failed requests", exception);
            }
        }
    };

    //region Initialization
    private EmbraceServer() {
        // The instance field initializers run before this constructor body, so the deques already
        // exist here. This also runs during static initialization of the singleton, before
        // getInstance can hand the instance out.
        restoreCachedFailures();
    }

    static EmbraceServer getInstance() {
        return singleton;
    }

    /**
     * General pool for all requests except crash events.
     */
    static Executor getExecutor() {
        return EmbraceAsyncTask.THREAD_POOL_EXECUTOR;
    }

    /**
     * Used only by sendEvent, and only for events of type CRASH.
     */
    static Executor getCrashExecutor() {
        return EmbraceAsyncTask.CRASH_THREAD_POOL_EXECUTOR;
    }
    //endregion

    //region Config
    void fetchConfigurationCompletion(final EmbraceApiCallback callback) throws EmbraceSdkException {
        // create url for request
        EmbraceApiRequest configRequest = remoteConfigRequest();
        // A null request means the config URL could not be formed. In that case the error is
        // logged and the callback is never called.
        if (configRequest != null) {
            EmbraceAsyncTask task;
            try {
                // Uses createRemoteConfigConnection rather than createConnection, and wraps a
                // connection IOException in EmbraceSdkException for the caller.
                task = new EmbraceAsyncTask(configRequest.createRemoteConfigConnection(),
                        configRequest, callback);
            } catch (IOException ex) {
                throw new EmbraceSdkException("couldn't fetch config", ex);
            }
            task.executeOnExecutor(getExecutor());
        } else {
            EmbraceLogger.logError("Could not create request for remote config fetch");
        }
    }
    //endregion

    //region User Message
    private interface IUserCompletionMessageCallback {
        /**
         * Collapses EmbraceApiCallback's three outcomes into two. Both HTTP errors and exceptions
         * report onError, with no detail.
         */
        void onSuccess();
        void onError();
    }

    /**
     * Unlike the other payloads, the user message is not queued on failure. A persisted flag in
     * EmbraceSharedPreferences records that it needs a retry, and a retry re-reads the current
     * User state instead of replaying the body that failed.
     */
    void sendUserMessageCompletion(final IUserCompletionMessageCallback callback) throws EmbraceSdkException {
        EmbraceLogger.logDebug("sending user information");

        String urlString = this.urlStringForRequestToEndpoint(EmbraceEndpoint.USERS);
        if (urlString == null) {
            EmbraceLogger.logError("null url for request to user endpoint, aborting");
            return;
        }

        // This map is used only for the debug log. The request body comes from toJsonObject below.
        Map<String, Object> userInfo = User.getInstance().mapRepresentation();
        EmbraceLogger.logDebug(String.format("user message payload: %s", userInfo.toString()));
        JSONObject json = User.getInstance().toJsonObject();
        if (json == null) {
            EmbraceLogger.logError("error encoding json for user message:");
            return;
        }

        // prepare request
        try {
            // No extra headers. The JSON body is encoded with the platform default charset, which
            // is UTF-8 on Android.
            EmbraceApiRequest request = new EmbraceApiRequest(new URL(urlString), null, json.toString().getBytes());
            EmbraceAsyncTask task = new EmbraceAsyncTask(request.createConnection(),
                    request, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String output) {
                    // The flag is updated before the optional callback runs. The retry chain's
                    // onError relies on this when it sets the flag again.
                    EmbraceSharedPreferences.getInstance().setUserMessageNeedsRetry(false);
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(String error, int responseCode) {
                    // An HTTP error, including a 413, marks the user message for the next retry
                    // pass.
                    EmbraceSharedPreferences.getInstance().setUserMessageNeedsRetry(true);
                    if (callback != null) {
                        callback.onError();
                    }
                }

                @Override
                public void onException(Exception exception) {
                    EmbraceSharedPreferences.getInstance().setUserMessageNeedsRetry(true);
                    if (callback != null) {
                        callback.onError();
                    }
                }
            });
            task.executeOnExecutor(getExecutor());
        } catch (IOException ex) {
            EmbraceLogger.logWarning("error while executing request", ex);
            throw new EmbraceSdkException("error while executing request", ex);
        }
    }
    //endregion

    //region SessionMessage
    void sendStartOfSession(final JSONObject json, final EmbraceApiCallback callback) throws EmbraceSdkException {
        // Serves both first sends and retries of session-start JSON. On a retry, the wrapper below
        // requeues the same JSONObject if it fails again.
        String urlString = this.urlStringForRequestToEndpoint(EmbraceEndpoint.SESSIONS);
        if (urlString == null) {
            EmbraceLogger.logError("null url for request to session endpoint, aborting");
            return;
        }

        // The URL is checked before the payload, so a null URL aborts without looking at the JSON.
        if (json == null) {
            EmbraceLogger.logError("error encoding json for session message");
            return;
        }

        // prepare request
        try {
            EmbraceApiRequest request = new EmbraceApiRequest(new URL(urlString), null, json.toString().getBytes());
            EmbraceAsyncTask task = new EmbraceAsyncTask(request.createConnection(),
                    request, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String output) throws Exception {
                    // Outside a chain, any successful session start begins a retry pass on the
                    // callback's thread. Inside a chain the flag is already true, so this is
                    // skipped.
                    if (!attemptingRetries) {
                        // retry failed requests
                        retryFailedRequests();
                    }
                    if (callback != null) {
                        callback.onSuccess(output);
                    }
                }

                @Override
                public void onError(String error, int responseCode) throws Exception {
                    // A 413 (payload too large) is not requeued, because the same bytes would be
                    // rejected again. Every other error code puts the JSON back at the tail and
                    // rewrites the cache file.
                    if (responseCode != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                        addFailedSessionStart(json);
                    }

                    if (callback != null) {
                        callback.onError(error, responseCode);
                    }
                }

                @Override
                public void onException(Exception exception) {
                    // An exception, such as a network failure, requeues the payload without
                    // checking its size.
                    addFailedSessionStart(json); // cache session json
                    if (callback != null) {
                        callback.onException(exception);
                    }
                }
            });
            task.executeOnExecutor(getExecutor());
        } catch (IOException ex) {
            EmbraceLogger.logWarning("error while executing request", ex);
            throw new EmbraceSdkException("error while executing request", ex);
        }
    }

    /**
     * Sends a complete session body taken from session.serverPayload(). A failed send queues the
     * Session object itself, and the cache file later stores it through toJson.
     */
    void sendSession(final Session session, final EmbraceApiCallback callback) throws EmbraceSdkException {
        String urlString = this.urlStringForRequestToEndpoint(EmbraceEndpoint.SESSIONS);

        if (urlString == null) {
            EmbraceLogger.logError("null url for request to session endpoint, aborting");
            return;
        }

        // serverPayload() is read again for the body below, so this check only covers that first
        // read.
        if (session == null || session.serverPayload() == null) {
            EmbraceLogger.logError("error encoding json for session message");
            return;
        }

        // prepare request
        try {
            EmbraceApiRequest embraceRequest = new EmbraceApiRequest(
                    new URL(urlString),
                    null,
                    session.serverPayload().toString().getBytes());

            EmbraceAsyncTask task = new EmbraceAsyncTask(embraceRequest.createConnection(),
                    embraceRequest, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String output) throws Exception {
                    if (!attemptingRetries) {
                        retryFailedRequests();
                    }
                    if (callback != null) {
                        callback.onSuccess(output);
                    }
                }

                @Override
                public void onError(String error, int responseCode) throws Exception {
                    // Same 413 rule as session starts: anything other than too-large goes back
                    // into failedSessions.
                    if (responseCode != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                        addFailedSession(session);
                    }
                    if (callback != null) {
                        callback.onError(error, responseCode);
                    }
                }

                @Override
                public void onException(Exception exception) {
                    addFailedSession(session);
                    if (callback != null) {
                        callback.onException(exception);
                    }
                }
            });
            task.executeOnExecutor(getExecutor());
        } catch (IOException ex) {
            EmbraceLogger.logWarning("error while executing request", ex);
            throw new EmbraceSdkException("error while executing request", ex);
        }
    }
    //endregion

    //region Events
    void sendEvent(final EmbraceEvent event, final EmbraceApiCallback callback) throws EmbraceSdkException {
        String urlString;
        // Info, warning and error logs go to log/logging. All other events, including crashes
        // and one restored without a type, go to log/events.
        switch (event.getType() != null ? event.getType() : EmbraceEvent.Type.START) {
            case INFO_LOG:
            case ERROR_LOG:
            case WARNING_LOG:
                urlString = this.urlStringForRequestToEndpoint(EmbraceEndpoint.LOGS);
                break;
            default:
                urlString = this.urlStringForRequestToEndpoint(EmbraceEndpoint.EVENTS);
                break;
        }

        if (urlString == null) {
            EmbraceLogger.logError("null url for request to session endpoint, aborting");
            return;
        }
        if (event.serverPayload() == null) {
            EmbraceLogger.logError("error encoding json for event message");
            return;
        }

        // The story identifier is built for every event type. getHeadersForEventsRequest only
        // chooses which header name carries it.
        String storyIdentifier = String.format(STORY_ID_HEADER_FORMAT, event.getTypeAbbreviation(), event.getStoryId());

        // prepare request
        try {
            // The header is the log id header for the three log types and the story id header for
            // all others, including events with a null type.
            EmbraceApiRequest embraceRequest = new EmbraceApiRequest(new URL(urlString),
                    getHeadersForEventsRequest(storyIdentifier, event.getType()),
                    event.serverPayload().toString().getBytes());

            EmbraceAsyncTask task = new EmbraceAsyncTask(embraceRequest.createConnection(), embraceRequest, new EmbraceApiCallback() {
                @Override
                public void onSuccess(final String output) throws Exception {
                    // Unlike the other senders, only a successful END event starts a retry pass. A
                    // success for any other event type just reports to the caller.
                    if (event.getType() == EmbraceEvent.Type.END && !attemptingRetries) {
                        retryFailedRequests();
                    }
                    if (callback != null) {
                        callback.onSuccess(output);
                    }
                }

                @Override
                public void onError(String error, int responseCode) throws Exception {
                    if (responseCode != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                        // Both log events and regular events share the single failedEvents queue.
                        // When retried, sendEvent routes each one to its URL again by type.
                        addFailedEvent(event);
                    }
                    if (callback != null) {
                        callback.onError(error, responseCode);
                    }
                }

                @Override
                public void onException(Exception exception) {
                    addFailedEvent(event);
                    if (callback != null) {
                        callback.onException(exception);
                    }
                }
            });
            // CRASH.equals tolerates a null type, so a typeless event goes to the general pool.
            if (EmbraceEvent.Type.CRASH.equals(event.getType())) {
                task.executeOnExecutor(getCrashExecutor());
            } else {
                task.executeOnExecutor(getExecutor());
            }
        } catch (IOException ex) {
            EmbraceLogger.logWarning("error while executing request", ex);
            throw new EmbraceSdkException("error while executing request", ex);
        }
    }
    //endregion

    //region Debug Message
    void sendDebugMessage(final DebugMessage embDebugMessage,
                          final EmbraceApiCallback callback) throws EmbraceSdkException {
        // The same pattern as the session senders: a null URL or a missing payload aborts without
        // calling the callback.
        String urlString = this.urlStringForRequestToEndpoint(EmbraceEndpoint.DEBUG_MESSAGES);
        if (urlString == null) {
            EmbraceLogger.logError("null url for request to debug messages endpoint, aborting");
            return;
        }

        if (embDebugMessage == null || embDebugMessage.getServerPayload() == null) {
            EmbraceLogger.logError("error encoding json for debug message");
            return;
        }

        // prepare request
        try {
            // The body is the debug message's server payload as JSON text, with no extra headers.
            EmbraceApiRequest embraceRequest = new EmbraceApiRequest(
                    new URL(urlString),
                    null,
                    embDebugMessage.getServerPayload().toString().getBytes());

            EmbraceAsyncTask task = new EmbraceAsyncTask(embraceRequest.createConnection(),
                    embraceRequest, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String output) throws Exception {
                    if (!attemptingRetries) {
                        retryFailedRequests();
                    }
                    if (callback != null) {
                        callback.onSuccess(output);
                    }
                }

                @Override
                public void onError(String error, int responseCode) throws Exception {
                    // Debug messages rejected as too large are dropped. Other errors put them at
                    // the tail of failedDebugMessages.
                    if (responseCode != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                        addFailedDebugMessages(embDebugMessage);
                    }
                    if (callback != null) {
                        callback.onError(error, responseCode);
                    }
                }

                @Override
                public void onException(Exception exception) {
                    addFailedDebugMessages(embDebugMessage);
                    if (callback != null) {
                        callback.onException(exception);
                    }
                }
            });
            task.executeOnExecutor(getExecutor());
        } catch (IOException ex) {
            EmbraceLogger.logWarning("error while executing request", ex);
            throw new EmbraceSdkException("error while executing request", ex);
        }
    }
    //endregion

    //region Request Creation

    private String urlStringForRequestToEndpoint(EmbraceEndpoint endpoint) {
        String urlString;

        // Each case combines a base URL, an API version and a path. For example, SESSIONS gives
        // "<data base>/v1/log/sessions", and CONFIG gives "<config base>/v2/config".
        switch (endpoint) {
            case CONFIG:
                urlString = baseUrl(CONFIG_API_SUBDOMAIN);
                return String.format(URL_FORMAT, urlString, CONFIG_API_VERSION, CONFIG_API_PATH);

            // Events, users, sessions, logs and debug messages use the data subdomain, which may
            // switch to the dev subdomain in debug sessions.
            case EVENTS:
                urlString = baseUrl(getEmbDataApiSubdomain());
                return String.format(URL_FORMAT, urlString, API_VERSION, EVENTS_API_PATH);

            case USERS:
                urlString = baseUrl(getEmbDataApiSubdomain());
                return String.format(URL_FORMAT, urlString, API_VERSION, USERS_API_PATH);

            case SESSIONS:
                urlString = baseUrl(getEmbDataApiSubdomain());
                return String.format(URL_FORMAT, urlString, API_VERSION, SESSIONS_API_PATH);

            // The images endpoint only gives the prefix. sendScreenshot adds the app id, a moments
            // or logs segment, and a file name.
            case IMAGES:
                urlString = baseUrl(IMAGES_API_SUBDOMAIN);
                return String.format(URL_FORMAT, urlString, API_VERSION, IMAGES_API_PATH);

            case LOGS:
                urlString = baseUrl(getEmbDataApiSubdomain());
                return String.format(URL_FORMAT, urlString, API_VERSION, LOGS_API_PATH);

            case DEBUG_MESSAGES:
                urlString = baseUrl(getEmbDataApiSubdomain());
                return String.format(URL_FORMAT, urlString, API_VERSION, DEBUG_MESSAGES_API_PATH);

            // Returns null for any endpoint without a case here. Every caller checks for null,
            // logs and aborts.
            default:
                return null;
        }
    }

    /**
     * The base URL set in the host app's manifest, else the given subdomain of the API host.
     */
    private String baseUrl(String subdomain) {
        // A base URL from the build info replaces the generated one for every endpoint. When it is
        // set, the subdomain argument, including data-dev, config and images, has no effect.
        String baseUrl = EmbraceManager.getInstance().getBuildInfo().getBaseUrl();
        return baseUrl != null ? baseUrl : String.format(BASE_URL_FORMAT, API_SCHEME, subdomain, API_HOST);
    }

    private EmbraceApiRequest remoteConfigRequest() throws EmbraceSdkException {
        String urlString = this.urlStringForRequestToEndpoint(EmbraceEndpoint.CONFIG);
        if (urlString == null) {
            EmbraceLogger.logError("null url for config endpoint, aborting");
            return null;
        }

        // assemble params
        String configUrlString = String.format(CONFIG_URL_FORMAT,
                urlString,
                EmbraceManager.getInstance().getBuildInfo().getAppId(),
                Device.getInstance().getOperatingSystemVersionForRequest(),
                Device.getInstance().getVersionCodeForRequest(),
                EmbraceSharedPreferences.getInstance().getDeviceId());

        URL configUrl;
        try {
            // A malformed URL becomes an EmbraceSdkException, which fetchConfigurationCompletion
            // passes on to its caller.
            configUrl = new URL(configUrlString);
        } catch (MalformedURLException e) {
            throw new EmbraceSdkException("wrong configUrlString: " + configUrlString, e);
        }
        // Built from the URL alone, with no headers or body.
        return new EmbraceApiRequest(configUrl);
    }

    //endregion

    //region Screenshot

    void sendScreenshot(final Screenshot screenshot,
                        final EmbraceApiCallback callback) throws EmbraceSdkException {
        String baseUrlString = urlStringForRequestToEndpoint(EmbraceEndpoint.IMAGES);

        if (baseUrlString == null) {
            EmbraceLogger.logError("null url for request to images endpoint, aborting");
            return;
        }

        // assemble urlString
        String fullUrlString;
        // For the URL path, a story id takes priority over a log id.
        // getHeadersForScreenshotRequest checks the log id first, so a screenshot with both ids
        // gets the moments path and the log id header.
        if (screenshot.getStoryId() != null) {
            // request for a story
            fullUrlString = String.format(SCREENSHOT_URL_FORMAT,
                    baseUrlString,
                    EmbraceManager.getInstance().getBuildInfo().getAppId(),
                    SCREENSHOT_MOMENTS_PATH,
                    screenshot.getStoryId());
        } else if (screenshot.getLogId() != null) {
            // request for a log
            fullUrlString = String.format(SCREENSHOT_URL_FORMAT,
                    baseUrlString,
                    EmbraceManager.getInstance().getBuildInfo().getAppId(),
                    SCREENSHOT_LOGS_PATH,
                    screenshot.getLogId());
        } else {
            EmbraceLogger.logError("null story id and log id for request to images endpoint, aborting");
            return;
        }

        // The image bytes are checked after the URL is assembled, and they are sent as-is as the
        // body, not wrapped in JSON.
        if (screenshot.getData() == null) {
            EmbraceLogger.logError("null image data request to images endpoint, aborting");
            return;
        }

        // prepare request
        try {
            EmbraceApiRequest request = new EmbraceApiRequest(new URL(fullUrlString),
                    getHeadersForScreenshotRequest(screenshot),
                    screenshot.getData());
            EmbraceAsyncTask task = new EmbraceAsyncTask(request.createConnection(), request,
                    new EmbraceApiCallback() {
                        @Override
                        public void onSuccess(String output) throws Exception {
                            if (!attemptingRetries) {
                                retryFailedRequests();
                            }
                            if (callback != null) {
                                callback.onSuccess(output);
                            }
                        }

                        @Override
                        public void onError(String error, int responseCode) throws Exception {
                            if (responseCode != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                                // Screenshots rejected as too large are dropped. Other errors
                                // requeue the Screenshot object itself.
                                addFailedScreenshots(screenshot);
                            }
                            if (callback != null) {
                                callback.onError(error, responseCode);
                            }
                        }

                        @Override
                        public void onException(Exception exception) {
                            addFailedScreenshots(screenshot);
                            if (callback != null) {
                                callback.onException(exception);
                            }
                        }
                    });
            task.executeOnExecutor(getExecutor());
        } catch (IOException ex) {
            EmbraceLogger.logWarning("error while executing request", ex);
            throw new EmbraceSdkException("error while executing request", ex);
        }
    }

    //endregion

    //region Failed Payload Caching
    private synchronized void addFailedEvent(EmbraceEvent event) {
        // forcePutLast can throw InterruptedException. On interrupt, the thread's interrupt status
        // is restored so that code further up can see it.
        try {
            failedEvents.forcePutLast(event);
        } catch (InterruptedException exception) {
            EmbraceLogger.logError("Error while adding failed event", exception);
            Thread.currentThread().interrupt();
        }
        // The cache file is written with the whole current queue after every add, even if the put
        // was interrupted.
        cacheFailedEvents();
    }

    private synchronized void addFailedSession(Session session) {
        try {
            failedSessions.forcePutLast(session);
        } catch (InterruptedException exception) {
            EmbraceLogger.logError("Error while adding failed session", exception);
            Thread.currentThread().interrupt();
        }
        cacheFailedSessions();
    }

    private synchronized void addFailedSessionStart(JSONObject json) {
        try {
            failedSessionStarts.forcePutLast(json);
        } catch (InterruptedException exception) {
            EmbraceLogger.logError("Error while adding failed session start", exception);
            Thread.currentThread().interrupt();
        }
        cacheFailedSessionStarts();
    }

    /**
     * The only package-visible add. It merges sessions from outside this class into
     * failedSessions. A null or empty collection returns early with a warning and does not write
     * the cache file.
     */
    synchronized void addFailedSessions(Collection<Session> payloads) {
        if (payloads == null || payloads.size() == 0) {
            EmbraceLogger.logWarning("no additional failed sessions to add");
            return;
        }

        try {
            failedSessions.forcePutAll(payloads);
        } catch (InterruptedException exception) {
            EmbraceLogger.logError("Error while adding failed sessions found in cache", exception);
            Thread.currentThread().interrupt();
        }
        cacheFailedSessions();
    }

    private synchronized void addFailedScreenshots(Screenshot screenshots) {
        try {
            failedScreenshots.forcePutLast(screenshots);
        } catch (InterruptedException exception) {
            EmbraceLogger.logError("Error while adding failed screenshot", exception);
            Thread.currentThread().interrupt();
        }
        cacheFailedScreenshots();
    }

    private synchronized void addFailedDebugMessages(DebugMessage embDebugMessage) {
        try {
            failedDebugMessages.forcePutLast(embDebugMessage);
        } catch (InterruptedException exception) {
            EmbraceLogger.logError("Error while adding failed debug message", exception);
            Thread.currentThread().interrupt();
        }
        cacheFailedDebugMessages();
    }

    /**
     * Each payload kind has its own try block, so an interrupt while loading one kind does not
     * skip the others. When a reader returns null, that kind's cache file is deleted.
     */
    private void restoreCachedFailures() {
        try {
            Collection<EmbraceEvent> events = getCachedFailedEvents();

            if (events != null) {
                failedEvents.forcePutAll(events);
            } else {
                // A null result deletes the events cache file, so the queue for that kind starts
                // empty.
                FileUtils.removeFileAtPath(FileCache.FAILED_EVENTS);
            }
        } catch (InterruptedException exception) {
            EmbraceLogger.logError("Error while adding failed events found in cache", exception);
            Thread.currentThread().interrupt();
        }

        try {
            Collection<Session> payloads = getCachedFailedSessions();
            if (payloads != null) {
                failedSessions.forcePutAll(payloads);
            } else {
                FileUtils.removeFileAtPath(FileCache.FAILED_SESSIONS);
            }
        } catch (InterruptedException exception) {
            EmbraceLogger.logError("Error while adding failed sessions found in cache", exception);
            Thread.currentThread().interrupt();
        }

        try {
            Collection<JSONObject> payloads = getCachedFailedSessionStarts();
            if (payloads != null) {
                failedSessionStarts.forcePutAll(payloads);
            } else {
                FileUtils.removeFileAtPath(FileCache.SESSION_START_MESSAGES);
            }
        } catch (InterruptedException exception) {
            EmbraceLogger.logError("Error while adding failed session starts found in cache", exception);
            Thread.currentThread().interrupt();
        }

        try {
            Collection<Screenshot> screenshots = getCachedFailedScreenshots();
            if (screenshots != null) {
                failedScreenshots.forcePutAll(screenshots);
            } else {
                FileUtils.removeFileAtPath(FileCache.FAILED_SCREENSHOTS);
            }
        } catch (InterruptedException exception) {
            EmbraceLogger.logError("Error while adding failed screenshots found in cache", exception);
            Thread.currentThread().interrupt();
        }

        try {
            Collection<DebugMessage> embDebugMessages = getCachedFailedDebugMessages();
            if (embDebugMessages != null) {
                failedDebugMessages.forcePutAll(embDebugMessages);
            } else {
                FileUtils.removeFileAtPath(FileCache.FAILED_DEBUG_MESSAGES);
            }
        } catch (InterruptedException exception) {
            EmbraceLogger.logError("Error while adding failed debug messages found in cache", exception);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Converts each queued JSONObject to its string form and passes the whole current queue to
     * saveCollectionToFile.
     */
    private void cacheFailedSessionStarts() {
        try {
            List<String> jsonArray = new ArrayList<>();
            for (JSONObject failedSession : failedSessionStarts) {
                jsonArray.add(failedSession.toString());
            }
            FileUtils.saveCollectionToFile(jsonArray, FileCache.SESSION_START_MESSAGES);
            EmbraceLogger.logDebug(String.format("wrote %s failed session starts to cache", jsonArray.size()));
        } catch (EmbraceSdkException ex) {
            EmbraceLogger.logWarning("error while saving failed session starts", ex);
        }
    }

    /**
     * Stores each Session as toJson text. getCachedFailedSessions reads the text back through new
     * Session(text), so those two forms must stay compatible.
     */
    private void cacheFailedSessions() {
        try {
            List<String> jsonArray = new ArrayList<>();
            for (Session failedSession : failedSessions) {
                jsonArray.add(failedSession.toJson());
            }
            FileUtils.saveCollectionToFile(jsonArray, FileCache.FAILED_SESSIONS);
            EmbraceLogger.logDebug(String.format("wrote %s failed sessions to cache", jsonArray.size()));
        } catch (EmbraceSdkException ex) {
            EmbraceLogger.logWarning("error while saving failed sessions", ex);
        }
    }

    /**
     * Stores each event as its server payload text, and getCachedFailedEvents rebuilds it with new
     * EmbraceEvent(text). An event's cached form is therefore exactly what was sent.
     */
    private void cacheFailedEvents() {
        try {
            List<String> jsonArray = new ArrayList<>();
            for (EmbraceEvent failedEvent : failedEvents) {
                jsonArray.add(failedEvent.serverPayload().toString());
            }
            FileUtils.saveCollectionToFile(jsonArray, FileCache.FAILED_EVENTS);
            EmbraceLogger.logDebug(String.format("wrote %s failed events to cache", failedEvents.size()));
        } catch (EmbraceSdkException ex) {
            EmbraceLogger.logWarning("error while saving failed events", ex);
        }
    }

    /**
     * Unlike the other kinds, screenshots are saved as the objects themselves rather than as
     * strings. Their reader uses Screenshot for both the stored and the parsed type.
     */
    private void cacheFailedScreenshots() {
        try {
            FileUtils.saveCollectionToFile(failedScreenshots, FileCache.FAILED_SCREENSHOTS);
            EmbraceLogger.logDebug(String.format("wrote %s failed screenshots to cache", failedScreenshots.size()));
        } catch (EmbraceSdkException ex) {
            EmbraceLogger.logWarning("error while saving failed screenshots", ex);
        }
    }

    /**
     * Stores each debug message as its server payload text, which getCachedFailedDebugMessages
     * turns back into a DebugMessage.
     */
    private void cacheFailedDebugMessages() {
        try {
            List<String> json = new ArrayList<>();
            for (DebugMessage embDebugMessage : failedDebugMessages) {
                json.add(embDebugMessage.getServerPayload().toString());
            }
            FileUtils.saveCollectionToFile(json, FileCache.FAILED_DEBUG_MESSAGES);
            EmbraceLogger.logDebug(String.format("wrote %s failed debug messages to cache", failedDebugMessages.size()));
        } catch (EmbraceSdkException ex) {
            EmbraceLogger.logWarning("error while saving failed debug messages", ex);
        }
    }

    private Collection<JSONObject> getCachedFailedSessionStarts() {
        // parseElement is declared to throw Exception because new JSONObject(text) throws
        // JSONException on malformed text.
        return new CollectionFileCacheReader<String, JSONObject>() {
            @Override
            protected JSONObject parseElement(String text) throws Exception {
                return new JSONObject(text);
            }
        }.parse(FileCache.SESSION_START_MESSAGES);
    }

    private Collection<Session> getCachedFailedSessions() {
        return new CollectionFileCacheReader<String, Session>() {
            @Override
            public Session parseElement(String text) {
                return new Session(text);
            }
        }.parse(FileCache.FAILED_SESSIONS);
    }

    private Collection<EmbraceEvent> getCachedFailedEvents() {
        return new CollectionFileCacheReader<String, EmbraceEvent>() {
            @Override
            protected EmbraceEvent parseElement(String text) {
                return new EmbraceEvent(text);
            }
        }.parse(FileCache.FAILED_EVENTS);
    }

    private Collection<Screenshot> getCachedFailedScreenshots() {
        // The parse step is the identity, because the file already holds Screenshot objects.
        return new CollectionFileCacheReader<Screenshot, Screenshot>() {
            @Override
            protected Screenshot parseElement(Screenshot obj) {
                return obj;
            }
        }.parse(FileCache.FAILED_SCREENSHOTS);
    }


    private Collection<DebugMessage> getCachedFailedDebugMessages() {
        return new CollectionFileCacheReader<String, DebugMessage>() {
            @Override
            protected DebugMessage parseElement(String text) {
                return new DebugMessage(text);
            }
        }.parse(FileCache.FAILED_DEBUG_MESSAGES);
    }

    //endregion

    //region Retry Failures
    private synchronized EmbraceEvent popFailedEvent() {
        // An empty queue returns null. retryFailedRequests reads that as "move on to the next
        // kind".
        if (failedEvents.size() < 1) {
            return null;
        }

        // Takes from the head, so items leave in the order they were added by forcePutLast.
        return failedEvents.removeFirst();
    }

    private synchronized Session popFailedSession() {
        if (failedSessions.size() < 1) {
            return null;
        }

        return failedSessions.removeFirst();
    }

    private synchronized JSONObject popFailedSessionStart() {
        if (failedSessionStarts.size() < 1) {
            return null;
        }

        return failedSessionStarts.removeFirst();
    }

    private synchronized Screenshot popFailedScreenshot() {
        if (failedScreenshots.size() < 1) {
            return null;
        }

        return failedScreenshots.removeFirst();
    }

    private synchronized DebugMessage popFailedDebugMessage() {
        if (failedDebugMessages.size() < 1) {
            return null;
        }

        return failedDebugMessages.removeFirst();
    }

    /**
     * Empties the failed queues one item per pass, in a fixed order: events, session starts,
     * sessions, screenshots, debug messages, then the user message. Each branch sends a single
     * item and returns. Its success callback schedules the next pass. On a failure the send puts
     * the item back and the failure callback ends the chain. The lock is held only while the request is queued,
     * not during the network call.
     */
    private synchronized void retryFailedRequests() throws EmbraceSdkException {
        // Set before any send, so the send's own success wrapper sees true and does not start a
        // nested chain. Example: 2 events and 1 session queued. Pass 1 sends event A, and its
        // success schedules pass 2, which sends B. Pass 3 finds no events or session starts and
        // sends the session. Pass 4 finds nothing left and clears the flag.
        attemptingRetries = true;

        // try to retry an event first
        final EmbraceEvent retryEvent = popFailedEvent();
        if (retryEvent != null) {
            // The popped event has already left the in-memory queue, but the cache file is
            // rewritten only on success (or when a failed send requeues it).
            EmbraceLogger.logDebug(String.format("going to retry previously failed event %s", retryEvent.getStoryId()));
            sendEvent(retryEvent, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String output) throws Exception {
                    EmbraceLogger.logDebug("event retry succeeded, will keep retrying failed messages");
                    // Rewrites the events file so the copy on disk matches the queue without the
                    // item just delivered.
                    cacheFailedEvents();
                    // The next pass runs 500 ms later on the scheduler thread, where it has to
                    // take the lock again.
                    scheduleSendingOfFailedRequests();
                }

                @Override
                public void onError(String error, int responseCode) throws Exception {
                    EmbraceLogger.logDebug("event retry failed, stopping retries for now");
                    // sendEvent has already put it back at the tail, unless the server rejected
                    // it as too large, as it would again. Either way the chain ends.
                    attemptingRetries = false;
                }

                @Override
                public void onException(Exception exception) {
                    EmbraceLogger.logDebug("event retry failed, stopping retries for now");
                    attemptingRetries = false;
                }
            });
            return;
        }

        // retry session starts
        final JSONObject retrySessionStart = popFailedSessionStart();
        if (retrySessionStart != null) {
            // The whole JSON payload is logged, because a session-start JSONObject carries no
            // separate id here.
            EmbraceLogger.logDebug(String.format("going to retry previously failed session start %s", retrySessionStart));
            sendStartOfSession(retrySessionStart, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String output) throws Exception {
                    EmbraceLogger.logDebug("event retry succeeded, will keep retrying failed messages");
                    // Rewrites the session-start file now that the retried item has been
                    // delivered.
                    cacheFailedSessionStarts();
                    scheduleSendingOfFailedRequests();
                }

                @Override
                public void onError(String error, int responseCode) throws Exception {
                    EmbraceLogger.logDebug("session start retry failed, stopping retries for now");
                    // sendStartOfSession has already put it back, unless it was too large.
                    attemptingRetries = false;
                }

                @Override
                public void onException(Exception exception) {
                    EmbraceLogger.logDebug("session start retry failed, stopping retries for now");
                    attemptingRetries = false;
                }
            });
            return;
        }

        // retry sessions
        final Session retrySession = popFailedSession();
        if (retrySession != null) {
            EmbraceLogger.logDebug(String.format("going to retry previously failed session %s", retrySession.getSessionId()));
            sendSession(retrySession, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String output) throws Exception {
                    EmbraceLogger.logDebug("session retry succeeded, will keep retrying failed messages");
                    // Rewrites the sessions file now that the retried session has been delivered.
                    cacheFailedSessions();
                    scheduleSendingOfFailedRequests();
                }

                @Override
                public void onError(String error, int responseCode) throws Exception {
                    EmbraceLogger.logDebug("session retry failed, stopping retries for now");
                    // sendSession has already put it back, unless it was too large.
                    attemptingRetries = false;
                }

                @Override
                public void onException(Exception exception) {
                    EmbraceLogger.logDebug("session retry failed, stopping retries for now");
                    attemptingRetries = false;
                }
            });
            return;
        }

        // retry screenshots
        final Screenshot retryScreenshot = popFailedScreenshot();
        if (retryScreenshot != null) {
            EmbraceLogger.logDebug(String.format("going to retry previously failed screenshot %s", retryScreenshot.getStoryId()));
            sendScreenshot(retryScreenshot, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String output) throws Exception {
                    EmbraceLogger.logDebug("screenshot retry succeeded, will keep retrying failed messages");
                    // Rewrites the screenshots file now that the retried screenshot has been
                    // delivered.
                    cacheFailedScreenshots();
                    scheduleSendingOfFailedRequests();
                }

                @Override
                public void onError(String error, int responseCode) throws Exception {
                    EmbraceLogger.logDebug("screenshot retry failed, stopping retries for now");
                    // sendScreenshot has already put it back, unless it was too large.
                    attemptingRetries = false;
                }

                @Override
                public void onException(Exception exception) {
                    EmbraceLogger.logDebug("screenshot retry failed, stopping retries for now");
                    attemptingRetries = false;
                }
            });
            return;
        }

        // retry debug messages
        final DebugMessage retryEmbDebugMessage = popFailedDebugMessage();
        if (retryEmbDebugMessage != null) {
            EmbraceLogger.logDebug("going to retry previously failed debug message");
            sendDebugMessage(retryEmbDebugMessage, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String output) throws Exception {
                    EmbraceLogger.logDebug("debug message retry succeeded, will keep retrying failed messages");
                    // Rewrites the debug messages file now that the retried message has been
                    // delivered.
                    cacheFailedDebugMessages();
                    scheduleSendingOfFailedRequests();
                }

                @Override
                public void onError(String error, int responseCode) throws Exception {
                    EmbraceLogger.logDebug("debug message retry failed, stopping retries for now");
                    // sendDebugMessage has already put it back, unless it was too large.
                    attemptingRetries = false;
                }

                @Override
                public void onException(Exception exception) {
                    EmbraceLogger.logDebug("debug message retry failed, stopping retries for now");
                    attemptingRetries = false;
                }
            });
            return;
        }

        // retry user
        if (EmbraceSharedPreferences.getInstance().userMessageNeedsRetry()) {
            EmbraceLogger.logDebug("going to retry previously failed user update");
            // The flag is cleared before sending, and sendUserMessageCompletion's wrapper sets it
            // again on failure. A user message that fails stays pending for a later chain.
            EmbraceSharedPreferences.getInstance().setUserMessageNeedsRetry(false);
            // The user message comes last, so it is retried only after every payload queue has
            // been emptied in this chain.
            sendUserMessageCompletion(new IUserCompletionMessageCallback() {
                @Override
                public void onSuccess() {
                    EmbraceLogger.logDebug("user retry succeeded, will keep retrying failed messages");
                    scheduleSendingOfFailedRequests();
                }

                @Override
                public void onError() {
                    EmbraceLogger.logDebug("user message retry failed, stopping retries for now");
                    // Sets the flag again after the wrapper has already set it. The chain ends,
                    // and the flag stays set for the next trigger.
                    EmbraceSharedPreferences.getInstance().setUserMessageNeedsRetry(true);
                    attemptingRetries = false;
                }
            });
            return;
        }

        EmbraceLogger.logDebug("no retries left");
        // Every queue was empty and no user retry was pending, so the chain ends and a later
        // success or a network-reachable signal can start a new one.
        attemptingRetries = false;
    }

    private void scheduleSendingOfFailedRequests() {
        // A fixed 500 ms delay between passes, with no backoff. Each pass is scheduled only after
        // the previous item succeeded.
        executorService.schedule(retryFailedRequestsRunnable, 500, TimeUnit.MILLISECONDS);
    }

    synchronized void handleNetworkReachable() {
        // The method is synchronized, so no other synchronized method can run between reading the
        // flag and starting a pass.
        if (!attemptingRetries) {
            try {
                retryFailedRequests();
            } catch (EmbraceSdkException ex) {
                EmbraceLogger.logDebug("Error while retrying sending of failed requests", ex);
            }
        }
    }

    //endregion

    //region Request Headers
    private Map<String, String> getHeadersForEventsRequest(String storyIdentifier,
                                                           EmbraceEvent.Type eventType) {

        // A new map is built on each call, so no request shares a header map with another.
        Map<String, String> headers = new HashMap<>();
        // logs require a 'log id header' while other events require a 'story id header'
        if ((eventType == EmbraceEvent.Type.INFO_LOG) || (eventType == EmbraceEvent.Type.ERROR_LOG) || (eventType == EmbraceEvent.Type.WARNING_LOG)) {
            headers.put(EmbracePrivateConstants.LOG_ID_HEADER, storyIdentifier);
        } else {
            headers.put(EmbracePrivateConstants.STORY_ID_HEADER, storyIdentifier);
        }

        return headers;
    }

    private Map<String, String> getHeadersForScreenshotRequest(Screenshot screenshot) {
        Map<String, String> headers = new HashMap<>();

        if (screenshot.getLogId() != null) {
            headers.put(EmbracePrivateConstants.LOG_ID_HEADER, screenshot.getLogId());
        } else if (screenshot.getStoryId() != null) {
            headers.put(EmbracePrivateConstants.STORY_ID_HEADER, screenshot.getStoryId());
        }

        // The content-type header is always added, because screenshot bodies are raw image bytes.
        headers.put(EmbracePrivateConstants.INTERNAL_CONTENT_TYPE_HEADER, EmbracePrivateConstants.OCTET_STREAM_CONTENT_TYPE);
        return headers;
    }

    private String getEmbDataApiSubdomain() {
        // Both conditions are needed: a debug build that has no debugger attached or awaited still
        // posts to the regular data subdomain.
        if (EmbraceManager.getInstance().getBuildInfo().isDebug() && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
            return DEV_MODE_DATA_API_SUBDOMAIN;
        }
        return DATA_API_SUBDOMAIN;
    }

    //endregion
}
