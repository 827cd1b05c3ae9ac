package io.embrace.android.embracesdk.network.http;

/**
 * The HTTP Method.
 */
public enum HttpMethod {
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

    /**
     * PATCH method
     */
    PATCH,
}
