package io.embrace.android.embracesdk;

import android.util.Log;

import io.embrace.android.embracesdk.helpers.EmbLogLevel;

import java.util.Map;
import java.util.Stack;

/**
 * Level-based logger. This logger is only for Embrace SDK logging; external
 * apps that use the SDK should use their own logging mechanism.
 */
final class EmbLogger {

    /**
     * Disable logger constructor.
     */
    private EmbLogger() {
    }

    /**
     * Logs a message at the DEBUG level.
     */
    static void logDebug(String msg) {
        logDebug(msg, null);
    }

    /**
     * Logs a message and associated exception at the DEBUG level.
     */
    static void logDebug(String msg, Exception e) {
        logDebug(msg, e, null);
    }

    /**
     * Logs a message and associated exception at the DEBUG level with
     * additional details.
     */
    static void logDebug(String msg, Exception e, Map<String, Object> details) {
        // A message is emitted when the configured level's ordinal is at most this level's
        // ordinal. This relies on EmbLogLevel constants being declared from most to least verbose.
        if (EmbManager.logLevel.ordinal() <= EmbLogLevel.EmbLogLevelDebug.ordinal()) {
            // The message text is used as the format string, with the exception appended. When e
            // is null the text ends with a single trailing space.
            Log.d("[Embrace] ", String.format(msg + " %s", e != null ? e : ""));
            addDebugMessage(EmbDebugMessage.EmbDebugMessageType.DEBUG, msg, e, details);
        }
    }

    /**
     * Logs a message at the INFO level
     */
    static void logInfo(String msg) {
        logInfo(msg, null);
    }

    /**
     * Logs a message and associated exception at the INFO level
     */
    static void logInfo(String msg, Exception e) {
        logInfo(msg, e, null);
    }

    /**
     * Logs a message and associated exception at the INFO level with
     * additional details.
     */
    static void logInfo(String msg, Exception e, Map<String, Object> details) {
        // Same ordinal rule as logDebug, so a Debug setting also lets INFO through.
        if (EmbManager.logLevel.ordinal() <= EmbLogLevel.EmbLogLevelInfo.ordinal()) {
            Log.i("[Embrace] ", String.format(msg + " %s", e != null ? e : ""));
            addDebugMessage(EmbDebugMessage.EmbDebugMessageType.INFO, msg, e, details);
        }
    }

    /**
     * Logs a message at the WARNING level.
     */
    static void logWarning(String msg) {
        logWarning(msg, null);
    }

    /**
     * Logs a message and associated exception at the WARNING level.
     */
    static void logWarning(String msg, Exception e) {
        logWarning(msg, e, null);
    }

    /**
     * Logs a message and associated exception at the WARNING level with
     * additional details.
     */
    static void logWarning(String msg, Exception e, Map<String, Object> details) {
        // Same ordinal rule; WARNING passes for any configured level at or below Warning.
        if (EmbManager.logLevel.ordinal() <= EmbLogLevel.EmbLogLevelWarning.ordinal()) {
            Log.w("[Embrace] ", String.format(msg + " %s", e != null ? e : ""));
            addDebugMessage(EmbDebugMessage.EmbDebugMessageType.WARNING, msg, e, details);
        }
    }

    /**
     * Logs a message at the ERROR level
     */
    static void logError(String msg) {
        logError(msg, null);
    }

    /**
     * Logs a message and associated exception at the ERROR level.
     */
    static void logError(String msg, Exception e) {
        logError(msg, e, null);
    }

    /**
     * Logs a message and associated exception at the ERROR level with
     * additional details.
     */
    static void logError(String msg, Exception e, Map<String, Object> details) {
        // Same ordinal rule; ERROR is the last level checked here.
        if (EmbManager.logLevel.ordinal() <= EmbLogLevel.EmbLogLevelError.ordinal()) {
            Log.e("[Embrace] ", String.format(msg + " %s", e != null ? e : ""));
            addDebugMessage(EmbDebugMessage.EmbDebugMessageType.ERROR, msg, e, details);
        }
    }

    /**
     * Runs only after the level check has passed, so filtered messages never reach the crash
     * payload or the debug message.
     */
    private static void addDebugMessage(EmbDebugMessage.EmbDebugMessageType type, String msg,
                                        Exception e, Map<String, Object> details) {
        Stack<EmbException> stack = EmbManager.getInstance().getCrashPayload(e);
        // The new object is not kept here, so any recording has to happen inside its constructor.
        new EmbDebugMessage(type, msg, stack, details);
    }
}
