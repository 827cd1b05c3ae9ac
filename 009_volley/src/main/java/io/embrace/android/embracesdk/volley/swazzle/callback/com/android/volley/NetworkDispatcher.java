/*
 * Reports a failed Volley request to Embrace as a network client error, turning Volley's integer
 * method code into Embrace's HttpMethod and deriving start and end times from the error's measured
 * network duration.
 */
package io.embrace.android.embracesdk.volley.swazzle.callback.com.android.volley;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import io.embrace.android.embracesdk.Embrace;
import io.embrace.android.embracesdk.network.http.HttpMethod;

public class NetworkDispatcher {

    public static void _preParseAndDeliverNetworkError(Request request, VolleyError volleyError) {
        // The start time is now minus the error's network time: at 10,000 ms with 250 ms it is
        // 9,750. The clock is read twice, so the end may trail slightly.
        Embrace.getInstance().logNetworkClientError(request.getUrl(), mapVolleyMethodToHttpMethod(request.getMethod()), System.currentTimeMillis() - volleyError.getNetworkTimeMs(), System.currentTimeMillis(), volleyError.getClass().getCanonicalName(), volleyError.getMessage());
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
            // Any method code not listed gives null, which is passed on unchanged.
            default:
                return null;
        }
    }
}
