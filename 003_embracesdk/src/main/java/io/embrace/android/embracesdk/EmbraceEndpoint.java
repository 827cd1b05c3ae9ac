package io.embrace.android.embracesdk;

/**
 * The Embrace API has a number of endpoints for distinct data that needs to be sent to Embrace's
 * servers. This enum type gives consistent names to those endpoints.
 */
enum EmbraceEndpoint {

    /**
     * The Embrace API endpoint for getting application config-oriented data.
     */
    CONFIG,

    /**
     * The Embrace API endpoint for sending events.
     */
    EVENTS,

    /**
     * The Embrace API endpoint for sending user data.
     */
    USERS,

    /**
     * The Embrace API endpoint for session data.
     */
    SESSIONS,

    /**
     * The Embrace API endpoint for image data.
     */
    IMAGES,

    /**
     * The Embrace API endpoint for sending logs.
     */
    LOGS,

    /**
     * The Embrace API endpoint for debug messages.
     */
    DEBUG_MESSAGES
}
