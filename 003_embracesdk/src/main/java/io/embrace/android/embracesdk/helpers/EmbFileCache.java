package io.embrace.android.embracesdk.helpers;

/**
 * Identifies the kinds of data kept in the SDK's local file caches.
 */
public enum EmbFileCache {
    /**
     * name() and valueOf() follow these identifiers, so renaming a constant changes any text form
     * derived from it.
     */
    EmbFileCacheConfig,
    EmbFileCacheEvents,
    EmbFileCacheSessions,
    EmbFileCacheRequests,
    EmbFileCacheCPUSpikes,
    EmbFileCacheMemory,
    EmbFileCacheActiveStories,
    EmbFileCacheFailedEvents,
    EmbFileCacheFailedSessions,
    EmbFileCacheUnsentSessions,
    EmbFileCacheTerminationMessage,
    EmbFileCacheFailedSessionStartMessages,
    EmbFileCacheFailedScreenshots,
    EmbFileCacheFailedDebugMessages
}
