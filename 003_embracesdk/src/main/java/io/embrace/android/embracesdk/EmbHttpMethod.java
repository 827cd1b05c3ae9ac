package io.embrace.android.embracesdk;

/**
 * The HTTP Method.
 */
public enum EmbHttpMethod {
    /**
     * GET method
     */
    GET, //NOPMD

    /**
     * HEAD method
     */
    HEAD,

    /**
     * POST method
     */
    POST,

    /**
     * PUT method
     */
    PUT,

    /**
     * DELETE method
     */
    DELETE,

    /**
     * CONNECT method
     */
    CONNECT,

    /**
     * OPTIONS method
     */
    OPTIONS,

    /**
     * TRACE method
     */
    TRACE,
}
