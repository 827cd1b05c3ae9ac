package io.embrace.android.embracesdk.helpers;

/**
 * Identifies the kinds of data kept in the SDK's local file caches.
 */
public enum FileCache {
    /**
     * name() and valueOf() follow these identifiers, so renaming a constant changes any text form
     * derived from it.
     */
    CONFIG,
    EVENTS,
    SESSIONS,
    REQUESTS,
    CPU_SPIKES,
    MEMORY,
    ACTIVE_STORIES,
    FAILED_EVENTS,
    FAILED_SESSIONS,
    UNSENT_SESSIONS,
    TERMINATION_MESSAGE,
    SESSION_START_MESSAGES,
    FAILED_SCREENSHOTS,
    FAILED_DEBUG_MESSAGES
}
