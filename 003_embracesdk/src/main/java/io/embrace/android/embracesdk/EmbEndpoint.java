package io.embrace.android.embracesdk;

/**
 * The Embrace API has a number of endpoints for distinct data that needs to be sent to Embrace's
 * servers. This enum type gives consistent names to those endpoints.
 */
enum EmbEndpoint {

    /**
     * The Embrace API endpoint for getting application config-oriented data.
     */
    EmbEndpointConfig,

    /**
     * The Embrace API endpoint for sending events.
     */
    EmbEndpointEvents,

    /**
     * The Embrace API endpoint for sending user data.
     */
    EmbEndpointUsers,

    /**
     * The Embrace API endpoint for session data.
     */
    EmbEndpointSessions,

    /**
     * The Embrace API endpoint for image data.
     */
    EmbEndpointImages,

    /**
     * The Embrace API endpoint for sending logs.
     */
    EmbEndpointLogs,

    /**
     * The Embrace API endpoint for debug messages.
     */
    EmbEndpointDebugMessages
}
