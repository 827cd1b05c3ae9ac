package io.embrace.android.embracesdk.network;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headers, query and bodies of a network call, captured when a network body rule of the config
 * matches the call. Each part is left out of the payload when it was not captured.
 */
public class NetworkCaptureData {

    private Map<String, String> requestHeaders;
    private String requestQueryParams;
    private byte[] requestBody;
    private Map<String, String> responseHeaders;
    private byte[] responseBody;

    public NetworkCaptureData withRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
        return this;
    }

    public NetworkCaptureData withRequestQueryParams(String requestQueryParams) {
        this.requestQueryParams = requestQueryParams;
        return this;
    }

    public NetworkCaptureData withRequestBody(byte[] requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public NetworkCaptureData withResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
        return this;
    }

    public NetworkCaptureData withResponseBody(byte[] responseBody) {
        this.responseBody = responseBody;
        return this;
    }

    /**
     * @return the captured parts: request headers "qh", query "qq", body "qb", response headers
     * "sh" and body "sb"; bodies as UTF-8 text
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (requestHeaders != null) {
                json.put("qh", new JSONObject(requestHeaders));
            }
            json.putOpt("qq", requestQueryParams);
            if (requestBody != null) {
                json.put("qb", new String(requestBody, StandardCharsets.UTF_8));
            }
            if (responseHeaders != null) {
                json.put("sh", new JSONObject(responseHeaders));
            }
            if (responseBody != null) {
                json.put("sb", new String(responseBody, StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            return null;
        }
        return json;
    }
}
