/*
 * Translates Volley's integer request method codes into Embrace's HttpMethod for the two network
 * loggers.
 */
package io.embrace.android.volley.swazzle.callback.com.android.volley.utils;

import com.android.volley.Request;

import io.embrace.android.embracesdk.network.http.HttpMethod;

public class EmbraceVolleyUtils {

    /**
     * Each of the eight known Volley codes maps to the same-named HttpMethod. Any other value
     * returns null, which both wrappers treat as not eligible for body capture.
     */
    public static HttpMethod mapVolleyMethodToHttpMethod(int volleyMethod){
        switch (volleyMethod){
            case Request.Method.GET:
                return HttpMethod.GET;
            case Request.Method.POST:
                return HttpMethod.POST;
            case Request.Method.PUT:
                return HttpMethod.PUT;
            case Request.Method.DELETE:
                return HttpMethod.DELETE;
            case Request.Method.HEAD:
                return HttpMethod.HEAD;
            case Request.Method.OPTIONS:
                return HttpMethod.OPTIONS;
            case Request.Method.TRACE:
                return HttpMethod.TRACE;
            case Request.Method.PATCH:
                return HttpMethod.PATCH;
            default:
                return null;
        }
    }
}
