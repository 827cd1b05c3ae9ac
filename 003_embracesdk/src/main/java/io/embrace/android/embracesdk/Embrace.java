package io.embrace.android.embracesdk;

import android.app.Application;
import android.content.Context;

import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;
import io.embrace.android.embracesdk.network.NetworkCaptureData;
import io.embrace.android.embracesdk.network.http.HttpMethod;
import io.embrace.android.embracesdk.swazzle.SwazzleContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SDK's entry class: an app starts the SDK with {@code Embrace.getInstance().start(context)}
 * and hands it logs, moments, user data and network calls through this instance.
 */
public final class Embrace {

    private static final Embrace singleton = new Embrace();

    private static final String TRACE_ID_HEADER = "x-emb-trace-id";

    private static volatile Context context;

    private Embrace() {
    }

    public static Embrace getInstance() {
        return singleton;
    }

    /**
     * @return the host app's application context, null before start
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Starts the SDK: reads the app's build info, follows the app's activities for foreground and
     * background changes, hands the managers to the swazzle hooks and runs the startup, which
     * restores and fetches the config and starts the first session. Later calls do nothing.
     *
     * @param appContext a context of the host app
     */
    public synchronized void start(Context appContext) {
        if (context != null) {
            EmbraceLogger.logWarning("Embrace.start was called before, ignoring");
            return;
        }
        context = appContext.getApplicationContext();
        EmbraceManager.getInstance().setBuildInfo(new BuildInfo(context));

        ApplicationStateManager applicationStateManager = ApplicationStateManager.getManager();
        applicationStateManager.setStartTime(System.currentTimeMillis());
        Application application = (Application) context;
        application.registerActivityLifecycleCallbacks(applicationStateManager);
        application.registerComponentCallbacks(applicationStateManager);
        SwazzleContext.put(EmbracePrivateConstants.APPLICATION_STATE_MANAGER_SINGLETON_KEY, applicationStateManager);
        SwazzleContext.put(EmbracePrivateConstants.BREADCRUMB_MANAGER_SINGLETON_KEY, BreadcrumbManager.getManager());
        try {
            EmbraceManager.getInstance().performStartup();
        } catch (EmbraceSdkException e) {
            EmbraceLogger.logError("Failed to start the Embrace SDK", e);
        }
    }

    /**
     * @return true once the SDK has started and records; false before start, and while the
     * config or safe mode keeps it off
     */
    public boolean isStarted() {
        // The manager is created by start, with the app's context; it is not asked before.
        return context != null && EmbraceManager.getInstance().shouldRecordEvents();
    }

    /**
     * Ends the "_startup" moment that a cold start opened.
     */
    public void endAppStartup() {
        try {
            EmbraceManager.getInstance().endEvent(EmbracePrivateConstants.STARTUP_EVENT_NAME, null);
        } catch (EmbraceSdkException e) {
            EmbraceLogger.logError("Failed to end app startup", e);
        }
    }

    /**
     * Starts a moment. An end with the same name and identifier ends it; one left open past its
     * late threshold is reported late.
     *
     * @param name       the name of the moment
     * @param identifier tells apart moments of the same name, may be null
     * @param screenshot whether a late moment takes a screenshot
     * @param properties up to 10 properties, may be null
     */
    public void startEvent(String name, String identifier, boolean screenshot, Map<String, Object> properties) {
        try {
            EmbraceManager.getInstance().startEvent(name, identifier, screenshot, properties);
        } catch (EmbraceSdkException e) {
            EmbraceLogger.logError("Failed to start event " + name, e);
        }
    }

    /**
     * Ends the moment of that name and identifier.
     */
    public void endEvent(String name, String identifier) {
        try {
            EmbraceManager.getInstance().endEvent(name, identifier);
        } catch (EmbraceSdkException e) {
            EmbraceLogger.logError("Failed to end event " + name, e);
        }
    }

    public void logInfo(String message, boolean screenshot, Map<String, Object> properties) {
        logMessage(message, EmbraceEvent.Type.INFO_LOG, screenshot, properties);
    }

    public void logWarning(String message, boolean screenshot, Map<String, Object> properties) {
        logMessage(message, EmbraceEvent.Type.WARNING_LOG, screenshot, properties);
    }

    public void logError(String message, boolean screenshot, Map<String, Object> properties) {
        logMessage(message, EmbraceEvent.Type.ERROR_LOG, screenshot, properties);
    }

    /**
     * Sends the log with the stack trace of the thread that logs it.
     */
    private void logMessage(String message, EmbraceEvent.Type type, boolean screenshot, Map<String, Object> properties) {
        List<String> stackTraces = new ArrayList<>();
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            stackTraces.add(element.toString());
        }
        try {
            EmbraceManager.getInstance().logMessage(message, type, screenshot, properties, stackTraces);
        } catch (EmbraceSdkException e) {
            EmbraceLogger.logError("Failed to log message " + message, e);
        }
    }

    public void setUserIdentifier(String identifier) {
        try {
            EmbraceManager.getInstance().setUserIdentifier(identifier);
        } catch (EmbraceSdkException e) {
            EmbraceLogger.logError("Failed to set the user identifier", e);
        }
    }

    public void setUserEmailAddress(String emailAddress) {
        try {
            EmbraceManager.getInstance().setUserEmailAddress(emailAddress);
        } catch (EmbraceSdkException e) {
            EmbraceLogger.logError("Failed to set the user email address", e);
        }
    }

    /**
     * Sets the username; one longer than 64 characters keeps its first 64.
     */
    public void setUsername(String username) {
        try {
            EmbraceManager.getInstance().setUsername(username);
        } catch (EmbraceSdkException e) {
            EmbraceLogger.logError("Failed to set the username", e);
        }
    }

    public void setUserIsPayer(boolean flag) {
        try {
            EmbraceManager.getInstance().setUserIsPayer(flag);
        } catch (EmbraceSdkException e) {
            EmbraceLogger.logError("Failed to set the user payer flag", e);
        }
    }

    public void setUserPersona(String persona) {
        try {
            EmbraceManager.getInstance().setUserPersona(persona);
        } catch (EmbraceSdkException e) {
            EmbraceLogger.logError("Failed to set the user persona", e);
        }
    }

    public void removeUserPersona(String persona) {
        try {
            EmbraceManager.getInstance().removeUserPersona(persona);
        } catch (EmbraceSdkException e) {
            EmbraceLogger.logError("Failed to remove the user persona", e);
        }
    }

    /**
     * Logs a custom breadcrumb, sent with the session.
     */
    public void logBreadcrumb(String message) {
        try {
            BreadcrumbManager.getManager().logCustomBreadcrumb(message);
        } catch (InterruptedException e) {
            EmbraceLogger.logError("Failed to log breadcrumb", e);
        }
    }

    /**
     * Logs a network call that got an answer; it is sent with the session.
     *
     * @param traceId            value of the request's trace id header, may be null
     * @param networkCaptureData headers and bodies captured, may be null
     */
    public void logNetworkCall(String url, HttpMethod httpMethod, int statusCode, long startTime, long endTime,
                               long bytesSent, long bytesReceived, String traceId, NetworkCaptureData networkCaptureData) {
        try {
            EmbraceManager.getInstance().logNetworkCall(url, httpMethod, statusCode, startTime, endTime,
                    bytesSent, bytesReceived, traceId, networkCaptureData);
        } catch (InterruptedException e) {
            EmbraceLogger.logError("Failed to log network call", e);
        }
    }

    /**
     * Logs a network call that failed on the client, for example when the host was not found.
     */
    public void logNetworkClientError(String url, HttpMethod httpMethod, long startTime, long endTime,
                                      String errorType, String errorMessage, String traceId, NetworkCaptureData networkCaptureData) {
        try {
            EmbraceManager.getInstance().logNetworkError(url, httpMethod, startTime, endTime,
                    errorType, errorMessage, traceId, networkCaptureData);
        } catch (InterruptedException e) {
            EmbraceLogger.logError("Failed to log network error", e);
        }
    }

    /**
     * @return the name of the request header whose value is recorded as a network call's trace id
     */
    public String getTraceIdHeader() {
        return TRACE_ID_HEADER;
    }

    /**
     * @return true when a network body rule of the config asks to capture this call
     */
    public boolean shouldCaptureNetworkBody(String url, String method) {
        return EmbraceManager.getInstance().shouldCaptureNetworkBody(url, method);
    }
}
