/*
 * Reports a failed Volley request to Embrace as a network client error, only once the SDK has
 * started, translating Volley's integer method code into Embrace's HttpMethod.
 */
package io.embrace.android.embracesdk.volley.swazzle.callback.com.android.volley;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import io.embrace.android.embracesdk.Embrace;
import io.embrace.android.embracesdk.network.http.HttpMethod;

public class NetworkDispatcher {

    /**
     * Read once when the class loads, so every call goes through this same reference.
     */
    private static Embrace embrace = Embrace.getInstance();

    public static void _preParseAndDeliverNetworkError(Request request, VolleyError error) {
        if (embrace.isStarted()) {
            // The start time is estimated as now minus the error's network time; with now at 10000
            // ms and 250 ms of network time, start is 9750 and end is 10000.
            embrace.logNetworkClientError(request.getUrl(), mapVolleyMethodToHttpMethod(request.getMethod()), System.currentTimeMillis() - error.getNetworkTimeMs(),
                    System.currentTimeMillis(), error.getClass().getCanonicalName(), error.getMessage());
        }
    }

    private static HttpMethod mapVolleyMethodToHttpMethod(int method) {
        switch (method) {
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
                // Any unrecognized method code yields null, which is passed unchanged to the log
                // call.
                return null;
        }
    }
}
