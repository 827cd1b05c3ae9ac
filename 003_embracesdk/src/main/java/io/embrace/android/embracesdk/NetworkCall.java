package io.embrace.android.embracesdk;

import android.text.TextUtils;
import android.util.Base64;

import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;
import io.embrace.android.embracesdk.network.NetworkCaptureData;
import io.embrace.android.embracesdk.network.http.HttpMethod;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Models the network call interval schema.
 */
class NetworkCall implements IInterval {

    private final String url;
    private final String httpMethod;
    private final Integer statusCode;
    private final long startTime;
    private final long endTime;
    private final Long bytesSent;
    private final Long bytesReceived;
    private final String requestId;

    private final String errorType;
    private final String errorMessage;
    private final boolean didClientError;

    private final String traceId;
    private final NetworkCaptureData networkCaptureData;

    /**
     * Constructor for network calls that complete successfully.
     *
     * @param url           URL of the network call
     * @param httpMethod    HTTP method used in the network call
     * @param statusCode    Integer status code of the network call
     * @param startTime     Unix timestamp when this network call was captured
     * @param endTime       Unix timestamp when this network call was completed
     * @param bytesSent     Number of bytes sent in the network call
     * @param bytesReceived Number of bytes received in the network call
     * @param traceId       Value of the trace id header of the request, may be null
     * @param networkCaptureData Captured headers and bodies, null when none were captured
     */
    NetworkCall(String url, String httpMethod, Integer statusCode, long startTime, long endTime, Long bytesSent, Long bytesReceived,
                String traceId, NetworkCaptureData networkCaptureData) {
        // Success path: no client error and no error type or message.
        this(url, httpMethod, statusCode, startTime, endTime, bytesSent, bytesReceived, false, null, null, traceId, networkCaptureData);
    }

    /**
     * Constructor for network calls that throw failures out of its control, like DNS failures.
     *
     * @param url          URL of the network call
     * @param httpMethod   HTTP method used in the network call
     * @param startTime    Unix timestamp when this network call was captured
     * @param endTime      Unix timestamp when this network call was completed
     * @param errorType    Type of error thrown by the network call
     * @param errorMessage Error message of the network call
     * @param traceId      Value of the trace id header of the request, may be null
     * @param networkCaptureData Captured headers and bodies, null when none were captured
     */
    NetworkCall(String url, String httpMethod, long startTime, long endTime, String errorType, String errorMessage,
                String traceId, NetworkCaptureData networkCaptureData) {
        // Failure path: status code and both byte counts stay null, which toJson treats as absent
        // keys.
        this(url, httpMethod, null, startTime, endTime, null, null, true, errorType, errorMessage, traceId, networkCaptureData);
    }

    private NetworkCall(String url,
                               String httpMethod,
                               Integer statusCode,
                               long startTime,
                               long endTime,
                               Long bytesSent,
                               Long bytesReceived,
                               boolean didClientError,
                               String errorType,
                               String errorMessage,
                               String traceId,
                               NetworkCaptureData networkCaptureData) {
        this.traceId = traceId;
        this.networkCaptureData = networkCaptureData;
        this.url = url;
        this.httpMethod = httpMethod;
        this.statusCode = statusCode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
        // Six-character id: the UUID's 36-character text encodes to 48 Base64 characters, '+' and
        // ' ' become '0', and %.6s keeps the first six. It is random per instance, so two objects
        // built from equal arguments get different ids.
        this.requestId = String.format("%.6s", Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP)
            .replace('+', '0').replace(' ', '0'));

        this.didClientError = didClientError;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    JSONObject toJson() {
        JSONObject networkCallObj = new JSONObject();
        try {
            networkCallObj.put("rid", !TextUtils.isEmpty(requestId) ? requestId : "");
            networkCallObj.put("x", !TextUtils.isEmpty(httpMethod) ? httpMethod : "");
            // Clamped so the value is never below -1: start 1000 and end 1250 give 250, while end
            // 900 gives -100, sent as -1.
            networkCallObj.put("dur", Math.max(endTime - startTime, -1L));

            // Byte counts are null for client errors, so those objects carry neither bi nor bo.
            if (bytesReceived != null) {
                networkCallObj.put("bi", bytesReceived);
            }

            if (bytesSent != null) {
                networkCallObj.put("bo", bytesSent);
            }

            networkCallObj.put("url", !TextUtils.isEmpty(url) ? url : "");
            networkCallObj.put("st", startTime);
            networkCallObj.put("et", endTime);

            // Status code is null for client errors, so rc is left out for them.
            if (statusCode != null) {
                networkCallObj.put("rc", statusCode);
            }

            if (traceId != null) {
                networkCallObj.put("ti", traceId);
            }
            if (networkCaptureData != null) {
                networkCallObj.put("nb", networkCaptureData.toJson());
            }

            // er is written only when true; ed and de appear only alongside it, each skipped when
            // null.
            if (didClientError) {
                networkCallObj.put("er", didClientError);

                if (errorType != null) {
                    networkCallObj.put("ed", errorType);
                }
                if (errorMessage != null) {
                    networkCallObj.put("de", errorMessage);
                }
            }
        } catch (JSONException e) {
            // If we get an error, return null instead of a partial JSONObject
            networkCallObj = null;
        }
        // Null on JSONException, so callers must check for it before use.
        return networkCallObj;
    }

    /**
     * Get relative time (in milliseconds) when this network call ended.
     *
     * @return end time
     */
    @Override
    public long getEndTime() {
        return this.endTime;
    }

    /**
     * Get relative time (in milliseconds) when this network call started,
     * from when the Embrace SDK was started up.
     *
     * @return start time
     */
    @Override
    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Get the URL of this network call.
     *
     * @return url
     */
    String getUrl() {
        return this.url;
    }

    /**
     * Gets the HTTP method and URL joined by an underscore, ellipsized to 2000 characters.
     *
     * @return formatted url, or null if there is no url
     */
    String getFormattedUrl() {
        // A null httpMethod is formatted as the text null; for example POST and /a give POST_/a.
        return url != null ? StringUtils.ellipsize(String.format("%s_%s", httpMethod, url), EmbracePrivateConstants.MAX_URL_LENGTH) : null;
    }

    /**
     * Gets the URL without its query or fragment; "https://a.com/p?q=1" gives "https://a.com/p".
     *
     * @return url without query, or null if there is no url
     */
    String getUrlOriginPath() {
        return url != null ? url.replaceFirst("[?#].*$", "") : null;
    }

    String getTraceId() {
        return traceId;
    }

    NetworkCaptureData getNetworkCaptureData() {
        return networkCaptureData;
    }

    String getHttpMethod() {
        return httpMethod;
    }

    /**
     * Get the HTTP status code of this network call.
     *
     * @return status code
     */
    Integer getStatusCode() {
        return statusCode;
    }

    /**
     * Get the number of bytes sent for this network call.
     *
     * @return number of bytes sent
     */
    long getBytesSent() {
        // Unboxes bytesSent, so calling this on an object built by the failure constructor throws
        // NullPointerException.
        return this.bytesSent;
    }

    /**
     * Get the number of bytes received for this network call.
     *
     * @return number of bytes received
     */
    long getBytesReceived() {
        // Same unboxing rule as getBytesSent applies to a null bytesReceived.
        return this.bytesReceived;
    }

    /**
     * Get the elapsed time (in milliseconds) of this network call.
     *
     * @return elapsed time
     */
    long getElapsedTime() {
        // Not clamped like dur in toJson; an end before the start yields a negative value.
        return this.endTime - this.startTime;
    }

    /**
     * Check if this network call experienced an error out of client control.
     *
     * @return whether an error was thrown from the network call
     */
    boolean didClientError() {
        return this.didClientError;
    }

    /**
     * Check the specified inputs meets the requirements set for network calls.
     *
     * @param url        URL of the network call
     * @param httpMethod HTTP method used in the network call
     * @param statusCode Integer status code of the network call
     * @param startTime  Unix timestamp when this network call was captured
     * @param endTime    Unix timestamp when this network call was completed
     * @return whether the specified inputs meet network validation requirements
     */
    static boolean validateNetworkCall(String url,
                                              HttpMethod httpMethod,
                                              Integer statusCode,
                                              long startTime,
                                              long endTime) {
        // Checks run in order and the first failure logs and returns false. The URL must be
        // non-blank, while a null status code passes.
        if (TextUtils.isEmpty(url)) {
            EmbraceLogger.logError("Failed to log network call: URL is null or blank.");
            return false;
        }
        if (httpMethod == null) {
            EmbraceLogger.logError("Failed to log network call: HTTP method is null.");
            return false;
        }
        if (statusCode != null && (statusCode < 100 || statusCode > 599)) {
            EmbraceLogger.logError("Failed to log network call: Invalid status code (valid ranges: 100 ~ 599 inclusive).");
            return false;
        }
        // Only the sign of each time is checked; an end time before the start time still passes.
        if (startTime < 0) {
            EmbraceLogger.logError("Failed to log network call: Start time is a negative value.");
            return false;
        }
        if (endTime < 0) {
            EmbraceLogger.logError("Failed to log network call: End time is a negative value.");
            return false;
        }
        return true;
    }
}
