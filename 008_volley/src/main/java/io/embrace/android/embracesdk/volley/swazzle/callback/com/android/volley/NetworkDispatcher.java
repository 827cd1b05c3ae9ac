/*
 * Reports failed Volley requests to Embrace. The static error hook wraps the Request in
 * EmbraceVolleyOverride, which lets the path-override helper read headers and rebuild the URL. It
 * then maps Volley's int method code to HttpMethod and logs a client error with start and end
 * times. Nothing is recorded until the shared Embrace instance has started.
 */
package io.embrace.android.embracesdk.volley.swazzle.callback.com.android.volley;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import io.embrace.android.embracesdk.Embrace;
import io.embrace.android.embracesdk.EmbraceLogger;
import io.embrace.android.embracesdk.HttpPathOverrideRequest;
import io.embrace.android.embracesdk.network.http.EmbraceHttpPathOverride;
import io.embrace.android.embracesdk.network.http.HttpMethod;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class NetworkDispatcher {

    public static class EmbraceVolleyOverride implements HttpPathOverrideRequest {
        private final Request request;

        EmbraceVolleyOverride(Request request) {
            this.request = request;
        }


        @Override
        public String getHeaderByName(String name) {
            try {
                // A missing header makes get return null and toString throw, so this catch turns
                // absent headers, and any failure from getHeaders, into null.
                return request.getHeaders().get(name).toString();
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        public String getOverriddenURL(String pathOverride) {
            try {
                URL url = new URL(request.getUrl());
                url = new URL(url.getProtocol(), url.getHost(), url.getPort(), pathOverride);
                return url.toString();
            } catch (MalformedURLException mue) {
                EmbraceLogger.logError(
                        String.format(
                                Locale.US,
                                "Failed to override path of %s with %s",
                                request.getUrl(),
                                pathOverride
                        )
                );
                // Falls back to the unchanged URL so the error can still be logged.
                return request.getUrl();
            }
        }

        @Override
        public String getURLString() {
            return this.request.getUrl();
        }
    }

    /**
     * Fetched once when the class loads and shared by every call.
     */
    private static Embrace embrace = Embrace.getInstance();

    public static void _preParseAndDeliverNetworkError(Request request, VolleyError error) {
        if (embrace.isStarted()) {
            String host = EmbraceHttpPathOverride.getURLString(new EmbraceVolleyOverride(request));
            // The start time is now minus the error's network time, e.g. 10000 - 250 = 9750.
            // currentTimeMillis is read twice, so the logged span can differ slightly from 250 ms.
            // The method is null for codes the mapper does not know.
            embrace.logNetworkClientError(host, mapVolleyMethodToHttpMethod(request.getMethod()), System.currentTimeMillis() - error.getNetworkTimeMs(), System.currentTimeMillis(), error.getClass().getCanonicalName(), error.getMessage());
        }
    }

    // Maps Volley's Request.Method int constants to HttpMethod; unknown values give null.
    private static HttpMethod mapVolleyMethodToHttpMethod(int volleyMethod) {
        switch (volleyMethod) {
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
