package io.embrace.android.embracesdk;

import android.text.TextUtils;
import android.util.Base64;

import io.embrace.android.embracesdk.constants.EmbPrivateConstants;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model class EmbNetworkPerformance provides information about
 * network requests.
 */
class EmbNetworkPerformance implements EmbFilterable {

    /**
     * Short random identifier of this request.
     */
    private final String requestId;

    /**
     * The endpoint that was fetched
     */
    private final String url;

    /**
     * The method of the HTTP request
     */
    private final String httpMethod;

    /**
     * The status code returned by the HTTP request
     */
    private final int statusCode;

    /**
     * The beginning timestamp for this network request
     */
    private final long startTime;

    /**
     * The timestamp at which the response from this network request was received.
     */
    private final long endTime;

    /**
     * The number of bytes sent in this network request
     */
    private final long bytesSent;

    /**
     * The number of bytes received in this network request.
     */
    private final long bytesReceived;

    /**
     * Constructs a new instance of the model to store HTTP request details.
     */
    public EmbNetworkPerformance(String url,
                                 String httpMethod,
                                 int statusCode,
                                 long startTime,
                                 long endTime,
                                 long bytesSent,
                                 long bytesReceived) {
        this.url = url;
        this.httpMethod = httpMethod;
        this.statusCode = statusCode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;

        //  Generate requestId
        String uuid = UUID.randomUUID().toString();
        // The UUID text is Base64-encoded, and then '+' and space are replaced with '0'.
        uuid = Base64.encodeToString(uuid.getBytes(), Base64.NO_WRAP);
        uuid = uuid.replace('+', '0');
        uuid = uuid.replace(' ', '0');
        // "%.6s" keeps at most the first six characters, so the id is always six characters of
        // that Base64 text.
        requestId = String.format("%.6s", uuid);
    }

    /**
     * Converts this model to a JSON format compatible with
     * Embrace Server API.
     */
    JSONObject toJson() {
        JSONObject returnObject = new JSONObject();

        try {
            // Empty or null strings are written as "" so each key is always present.
            returnObject.put("rid", !TextUtils.isEmpty(requestId) ? requestId : "");
            returnObject.put("x", !TextUtils.isEmpty(httpMethod) ? httpMethod : "");
            // Negative durations are reported as -1. For example, start 1000 and end 900 give
            // -100, which becomes -1. A zero end time is still written as is.
            returnObject.put("dur", Math.max(endTime - startTime, -1));
            returnObject.put("bi", bytesReceived);
            returnObject.put("bo", bytesSent);
            returnObject.put("url", !TextUtils.isEmpty(url) ? url : "");
            returnObject.put("st", startTime);
            returnObject.put("et", endTime);
            returnObject.put("rc", statusCode);
        } catch (JSONException e) {
            returnObject = null;
        }

        return returnObject;
    }

    @Override
    public long getEndTime() {
        return this.endTime;
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    String getUrl() {
        return url;
    }

    String getFormattedUrl() {
        // Joins the method and URL with an underscore, so GET and /a give "GET_/a", then limits
        // the result with ellipsize at 2000. A null method appears as "null".
        return url != null ? StringUtils.ellipsize(String.format("%s_%s", httpMethod, url), EmbPrivateConstants.EmbMaxUrlLength) : null;
    }

    String getHttpMethod() {
        return httpMethod;
    }

    int getStatusCode() {
        return statusCode;
    }

    long getBytesSent() {
        return bytesSent;
    }

    long getBytesReceived() {
        return bytesReceived;
    }

    long getElapsedTime() {
        // Not clamped, unlike "dur" in toJson, so this can be negative.
        return endTime - startTime;
    }
}
