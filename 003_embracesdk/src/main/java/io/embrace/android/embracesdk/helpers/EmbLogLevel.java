package io.embrace.android.embracesdk.helpers;

/**
 * Defines the level of logging to be performed by the Embrace SDK.
 */
public enum EmbLogLevel {
    /**
     * Ordered from silent to most severe. ordinal() and compareTo() follow this declaration order,
     * so insert new levels without reordering.
     */
    EmbLogLevelNone, EmbLogLevelDebug, EmbLogLevelInfo, EmbLogLevelWarning, EmbLogLevelError
}
