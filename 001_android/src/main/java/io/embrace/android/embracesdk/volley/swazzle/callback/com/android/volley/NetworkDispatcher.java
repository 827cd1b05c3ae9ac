/*
 * Records a Volley request that failed with a VolleyError as an Embrace client error,
 * synchronously on the calling thread and only once the SDK has started.
 * _preParseAndDeliverNetworkError wraps the request in EmbraceVolleyNetworkErrorOverride and
 * resolves the URL through EmbraceHttpPathOverride.getURLString. It then reads the query params
 * the wrapper holds and hands timing, the error's class and message, a trace header and any
 * capture data to logNetworkClientError. No response object exists here, so any response body and
 * headers come from the request's cache entry.
 */
package io.embrace.android.embracesdk.volley.swazzle.callback.com.android.volley;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import io.embrace.android.embracesdk.Embrace;
import io.embrace.android.embracesdk.EmbraceLogger;
import io.embrace.android.embracesdk.HttpPathOverrideRequest;
import io.embrace.android.embracesdk.network.NetworkBodyRule;
import io.embrace.android.embracesdk.network.NetworkCaptureData;
import io.embrace.android.embracesdk.network.http.EmbraceHttpPathOverride;
import io.embrace.android.embracesdk.network.http.HttpMethod;
import io.embrace.android.volley.swazzle.callback.com.android.volley.utils.EmbraceVolleyUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NetworkDispatcher {
    private static Embrace embrace = Embrace.getInstance();

    public static void _preParseAndDeliverNetworkError(Request request, VolleyError error) {
        // No exception handling wraps this block, so failures from the wrapper or logging
        // propagate to the caller.
        if (embrace.isStarted()) {
            String traceIdHeader = embrace.getTraceIdHeader();
            EmbraceVolleyNetworkErrorOverride networkError = new EmbraceVolleyNetworkErrorOverride(request);
            String url = EmbraceHttpPathOverride.getURLString(networkError);
            NetworkCaptureData networkCaptureData = networkError.getNetworkCaptureData();
            String queryParams = networkError.getRequestQueryParams();
            if (networkCaptureData != null && queryParams != null && queryParams.length() > 0) {
                networkCaptureData.withRequestQueryParams(queryParams);
            }
            // The start is derived by subtracting the error's network time from now: with
            // getNetworkTimeMs of 300, the start is 300 ms before the end. The error type is the
            // canonical name of the VolleyError subclass.
            embrace.logNetworkClientError(url,
                    EmbraceVolleyUtils.mapVolleyMethodToHttpMethod(request.getMethod()),
                    System.currentTimeMillis() - error.getNetworkTimeMs(),
                    System.currentTimeMillis(), error.getClass().getCanonicalName(), error.getMessage(),
                    networkError.getHeaderByName(traceIdHeader), networkCaptureData);
        }
    }

    /**
     * Plays the same role as the response wrapper but is built from the request alone.
     */
    public static class EmbraceVolleyNetworkErrorOverride implements HttpPathOverrideRequest {
        private final Request request;
        private volatile String requestQueryParams;
        private volatile NetworkCaptureData networkCaptureData = null;

        EmbraceVolleyNetworkErrorOverride(Request request) {
            this.request = request;
            HttpMethod method = EmbraceVolleyUtils.mapVolleyMethodToHttpMethod(request.getMethod());
            // Without a mapped method and an accepting capture rule, networkCaptureData stays null
            // and the caller attaches no query params.
            if (method != null && embrace.shouldCaptureNetworkBody(request.getUrl(), method.name())) {
                this.networkCaptureData = new NetworkCaptureData();
                try {
                    Map<String, String> reqHeaders = request.getHeaders();

                    if (reqHeaders != null && !reqHeaders.isEmpty()) {
                        Map<String, String> networkRequestHeaders = new HashMap<>(reqHeaders);
                        this.networkCaptureData.withRequestHeaders(networkRequestHeaders);
                    }
                } catch (Exception ignored) {
                    //empty headers
                }
                // A throwing or null body is skipped silently, since reading a null array's length
                // throws inside this try. Unlike the response body, an empty request body is still
                // passed on.
                try {
                    byte[] requestBody = request.getBody();
                    if (requestBody.length > NetworkBodyRule.NETWORK_BODY_RULE_DEFAULT_MAX_SIZE) {
                        requestBody = Arrays.copyOf(requestBody, NetworkBodyRule.NETWORK_BODY_RULE_DEFAULT_MAX_SIZE);
                    }
                    this.networkCaptureData.withRequestBody(requestBody);
                } catch (Exception ignored) {
                    //no body
                }
                // response body
                if (request.getCacheEntry() != null) {
                    byte[] responseBody = request.getCacheEntry().data;
                    if (responseBody != null && responseBody.length > 0) {
                        if (responseBody.length > NetworkBodyRule.NETWORK_BODY_RULE_DEFAULT_MAX_SIZE) {
                            responseBody = Arrays.copyOf(responseBody, NetworkBodyRule.NETWORK_BODY_RULE_DEFAULT_MAX_SIZE);
                        }

                        this.networkCaptureData.withResponseBody(responseBody);
                    }
                }

                // response headers
                if (request.getCacheEntry() != null && request.getCacheEntry().responseHeaders != null && !request.getCacheEntry().responseHeaders.isEmpty()) {
                    Map<String, String> networkResponseHeaders = new HashMap<>(request.getCacheEntry().responseHeaders);
                    this.networkCaptureData.withResponseHeaders(networkResponseHeaders);
                }
            }

        }

        @Override
        public String getHeaderByName(String name) {
            try {
                return (String) request.getHeaders().get(name);
            } catch (Exception thr) {
                return null;
            }
        }

        @Override
        public String getOverriddenURL(String newPathOverride) {
            try {
                URL url = new URL(request.getUrl());
                // Query params are recorded only when body capture applies, repeating the
                // constructor's rule, so an uncaptured request never reports its query.
                HttpMethod method = EmbraceVolleyUtils.mapVolleyMethodToHttpMethod(request.getMethod());

                // only grab query string if the request qualifies for body capture
                if (method != null && embrace.shouldCaptureNetworkBody(request.getUrl(), method.name()) && (url.getQuery() != null && !url.getQuery().isEmpty())) {
                    requestQueryParams = url.getQuery();
                } else {
                    requestQueryParams = null;
                }
                // Protocol, host and port are kept, and the override path replaces both the real
                // path and the query.
                return new URL(url.getProtocol(), url.getHost(), url.getPort(), newPathOverride).toString();
            } catch (MalformedURLException e) {
                EmbraceLogger.logError(String.format(Locale.US, "Failed to override path of %s with %s",
                        request.getUrl(),
                        newPathOverride));
                // A malformed URL falls back to the raw URL, leaving requestQueryParams untouched.
                return request.getUrl();
            }
        }

        @Override
        public String getURLString() {
            return request.getUrl();
        }

        public NetworkCaptureData getNetworkCaptureData() {
            return networkCaptureData;
        }

        public String getRequestQueryParams() {
            return requestQueryParams;
        }
    }
}
