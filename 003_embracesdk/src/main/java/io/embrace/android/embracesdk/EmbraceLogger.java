package io.embrace.android.embracesdk;

import android.util.Log;

import java.util.Map;
import java.util.Stack;

/**
 * Level-based logger. This logger is only for Embrace SDK logging; external
 * apps that use the SDK should use their own logging mechanism.
 */
public final class EmbraceLogger {

    /**
     * Severities from least to most severe. Messages at or above EmbraceManager.severity are also
     * sent to the backend as debug messages.
     */
    public enum Severity {
        DEBUG, INFO, WARNING, ERROR, NONE
    }

    /**
     * Set while the logger hands a message to the backend, so that what the send itself logs is
     * not sent again.
     */
    private static final ThreadLocal<Boolean> sending = new ThreadLocal<>();

    /**
     * Disable logger constructor.
     */
    private EmbraceLogger() {
    }

    /**
     * Logs a message at the DEBUG level.
     */
    public static void logDebug(String msg) {
        logDebug(msg, null);
    }

    /**
     * Logs a message and associated exception at the DEBUG level.
     */
    public static void logDebug(String msg, Exception e) {
        logDebug(msg, e, null);
    }

    /**
     * Logs a message and associated exception at the DEBUG level with
     * additional details.
     */
    public static void logDebug(String msg, Exception e, Map<String, Object> details) {
        // Every message goes to logcat, with the exception appended. When e is null the text
        // ends with a single trailing space.
        Log.d("[Embrace] ", msg + " " + (e != null ? e : ""));
        addDebugMessage(Severity.DEBUG, msg, e, details);
    }

    /**
     * Logs a message at the INFO level
     */
    public static void logInfo(String msg) {
        logInfo(msg, null);
    }

    /**
     * Logs a message and associated exception at the INFO level
     */
    public static void logInfo(String msg, Exception e) {
        logInfo(msg, e, null);
    }

    /**
     * Logs a message and associated exception at the INFO level with
     * additional details.
     */
    public static void logInfo(String msg, Exception e, Map<String, Object> details) {
        Log.i("[Embrace] ", msg + " " + (e != null ? e : ""));
        addDebugMessage(Severity.INFO, msg, e, details);
    }

    /**
     * Logs a message at the WARNING level.
     */
    public static void logWarning(String msg) {
        logWarning(msg, null);
    }

    /**
     * Logs a message and associated exception at the WARNING level.
     */
    public static void logWarning(String msg, Exception e) {
        logWarning(msg, e, null);
    }

    /**
     * Logs a message and associated exception at the WARNING level with
     * additional details.
     */
    public static void logWarning(String msg, Exception e, Map<String, Object> details) {
        Log.w("[Embrace] ", msg + " " + (e != null ? e : ""));
        addDebugMessage(Severity.WARNING, msg, e, details);
    }

    /**
     * Logs a message at the ERROR level
     */
    public static void logError(String msg) {
        logError(msg, null);
    }

    /**
     * Logs a message and associated exception at the ERROR level.
     */
    public static void logError(String msg, Exception e) {
        logError(msg, e, null);
    }

    /**
     * Logs a message and associated exception at the ERROR level with
     * additional details.
     */
    public static void logError(String msg, Exception e, Map<String, Object> details) {
        Log.e("[Embrace] ", msg + " " + (e != null ? e : ""));
        addDebugMessage(Severity.ERROR, msg, e, details);
    }

    /**
     * A message logged before the SDK started, below EmbraceManager.severity, or while a debug
     * message is being sent, goes to logcat only.
     */
    private static void addDebugMessage(Severity severity, String msg,
                                        Exception e, Map<String, Object> details) {
        // Before start there is no app to send from, and the manager is not created yet.
        if (Embrace.getContext() == null || severity.ordinal() < EmbraceManager.severity.ordinal()
                || Boolean.TRUE.equals(sending.get())) {
            return;
        }
        sending.set(true);
        try {
            Stack<EmbraceException> stack = EmbraceManager.getInstance().getCrashPayload(e);
            DebugMessage.Type type = DebugMessage.Type.valueOf(severity.name());
            EmbraceServer.getInstance().sendDebugMessage(new DebugMessage(type, msg, stack, details), null);
        } catch (Exception ex) {
            Log.w("[Embrace] ", "debug message not sent", ex);
        } finally {
            sending.set(false);
        }
    }
}
