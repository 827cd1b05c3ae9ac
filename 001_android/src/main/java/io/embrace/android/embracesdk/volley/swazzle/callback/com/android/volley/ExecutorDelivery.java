/*
 * Records a completed Volley response with Embrace. _prePostResponse posts a task to the main
 * thread; once the SDK has started, that task wraps the request and response in
 * EmbraceVolleyOverride and passes the result to logNetworkCall. The wrapper's constructor reads
 * both bodies up front to fix their lengths. When the capture rule allows the URL and method, the
 * constructor also fills a NetworkCaptureData with headers and size-capped bodies. The URL is
 * resolved through EmbraceHttpPathOverride.getURLString with the wrapper as the
 * HttpPathOverrideRequest.
 */
package io.embrace.android.embracesdk.volley.swazzle.callback.com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;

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

public class ExecutorDelivery {

    private static Embrace embrace = Embrace.getInstance();


    /**
     * Returns as soon as the task is posted. The record is made later on the main looper and reads
     * the request and response as they stand when the task runs. Nothing is recorded if the SDK
     * has not started by then.
     */
    public static void _prePostResponse(Request<?> request, Response<?> response, Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (embrace.isStarted()) {
                try {

                    String traceIdHeader = embrace.getTraceIdHeader();
                    EmbraceVolleyOverride volleyConnection = new EmbraceVolleyOverride(request, response);

                    // The query params are read only after this call, because the wrapper sets
                    // them solely inside getOverriddenURL, its path-override hook.
                    String url = EmbraceHttpPathOverride.getURLString(volleyConnection);
                    NetworkCaptureData networkCaptureData = volleyConnection.getNetworkCaptureData();
                    String queryParams = volleyConnection.getRequestQueryParams();
                    // Query params are attached only when capture data exists, meaning the body
                    // capture rule matched in the constructor; an empty query is skipped.
                    if (networkCaptureData != null && queryParams != null && queryParams.length() > 0) {
                        networkCaptureData.withRequestQueryParams(queryParams);
                    }
                    // The status code is always the fixed 200. Body lengths fall back to 0 when a
                    // body could not be read. The start is the server's date of the response, or
                    // now when the response carries none.
                    embrace.logNetworkCall(url,
                            EmbraceVolleyUtils.mapVolleyMethodToHttpMethod(request.getMethod()), EmbraceVolleyOverride.DEFAULT_STATUS_CODE,
                            response.cacheEntry != null && response.cacheEntry.serverDate > 0 ? response.cacheEntry.serverDate : System.currentTimeMillis()
                            , System.currentTimeMillis(), volleyConnection.getRequestBodyLength(), volleyConnection.getResponseBodyLength(),
                            volleyConnection.getHeaderByName(traceIdHeader), networkCaptureData
                    );
                } catch (Exception e) {
                    // Any failure while building or logging drops this one record with a debug
                    // log, and the exception does not leave the posted task.
                    EmbraceLogger.logDebug("Failed to create volley connection.", e);
                }
            }
        });
    }

    /**
     * Adapts one Volley request/response pair to HttpPathOverrideRequest, snapshotting body
     * lengths and optional capture data when constructed.
     */
    public static class EmbraceVolleyOverride implements HttpPathOverrideRequest {
        private final static int DEFAULT_STATUS_CODE = 200;
        private final Request request;
        /**
         * Set only by getOverriddenURL, here whenever the URL has a non-empty query, whether or
         * not body capture is on.
         */
        private volatile String requestQueryParams;
        /**
         * Stays null unless the method maps to a known HttpMethod and shouldCaptureNetworkBody
         * accepts the URL and method.
         */
        private NetworkCaptureData networkCaptureData;
        private long requestBodyLength;
        private long responseBodyLength;

        EmbraceVolleyOverride(Request<?> request, Response<?> response) {
            this.request = request;
            HttpMethod method = EmbraceVolleyUtils.mapVolleyMethodToHttpMethod(request.getMethod());
            byte[] requestBodyData = null;
            byte[] responseBodyData = null;

            // If getBody throws, or returns null so that reading its length throws, the request
            // length is 0 and no request body is captured.
            try {
                requestBodyData = request.getBody();
                requestBodyLength = requestBodyData.length;
            } catch (Exception e) {
                requestBodyLength = 0;
            }

            // The response length comes only from the cache entry's data; a response with no cache
            // entry or no data counts as 0 bytes.
            if (response.cacheEntry != null && response.cacheEntry.data != null) {
                responseBodyData = response.cacheEntry.data;
                responseBodyLength = responseBodyData.length;
            } else {
                responseBodyLength = 0;
            }

            // mapVolleyMethodToHttpMethod returns null for unknown codes, so such requests are
            // never captured.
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

                // request body
                if (requestBodyData != null && requestBodyData.length > 0) {
                    // A body over NETWORK_BODY_RULE_DEFAULT_MAX_SIZE keeps only its first
                    // that-many bytes; one byte over loses its last byte. The length recorded
                    // above stays the full size.
                    if (requestBodyData.length > NetworkBodyRule.NETWORK_BODY_RULE_DEFAULT_MAX_SIZE) {
                        requestBodyData = Arrays.copyOf(requestBodyData, NetworkBodyRule.NETWORK_BODY_RULE_DEFAULT_MAX_SIZE);
                    }
                    this.networkCaptureData.withRequestBody(requestBodyData);
                }
                // response body
                if (responseBodyData != null && responseBodyData.length > 0) {
                    if (responseBodyData.length > NetworkBodyRule.NETWORK_BODY_RULE_DEFAULT_MAX_SIZE) {
                        responseBodyData = Arrays.copyOf(responseBodyData, NetworkBodyRule.NETWORK_BODY_RULE_DEFAULT_MAX_SIZE);
                    }
                    this.networkCaptureData.withResponseBody(responseBodyData);
                }

                // response headers
                if (response.cacheEntry != null && response.cacheEntry.responseHeaders != null && !response.cacheEntry.responseHeaders.isEmpty()) {
                    Map<String, String> networkResponseHeaders = new HashMap<>(response.cacheEntry.responseHeaders);
                    this.networkCaptureData.withResponseHeaders(networkResponseHeaders);
                }
            }

        }

        String getRequestQueryParams() {
            return requestQueryParams;
        }

        @Override
        public String getHeaderByName(String name) {
            try {
                // A missing header, or an exception, yields null.
                return (String) request.getHeaders().get(name);
            } catch (Exception thr) {
                return null;
            }
        }

        @Override
        public String getOverriddenURL(String newPathOverride) {
            try {
                URL url = new URL(request.getUrl());
                if (url.getQuery() != null && !url.getQuery().isEmpty()) {
                    requestQueryParams = url.getQuery();
                } else {
                    requestQueryParams = null;
                }
                // Only protocol, host and port survive, and the override replaces path and query.
                // For path /items/42 with query id=7 and override /items/{id}, the URL ends in
                // /items/{id} and id=7 is kept separately.
                return new URL(url.getProtocol(), url.getHost(), url.getPort(), newPathOverride).toString();
            } catch (MalformedURLException e) {
                // On a malformed URL the raw URL is returned and requestQueryParams keeps its
                // previous value.
                EmbraceLogger.logError(String.format(Locale.US, "Failed to override path of %s with %s",
                        request.getUrl(), newPathOverride));
                return request.getUrl();
            }
        }

        @Override
        public String getURLString() {
            return request.getUrl();
        }

        long getRequestBodyLength() {
            return requestBodyLength;
        }

        long getResponseBodyLength() {
            return responseBodyLength;
        }

        NetworkCaptureData getNetworkCaptureData() {
            return networkCaptureData;
        }
    }
}
