/*
 * Describes one HTTP call: a target URL, optional header hints and an optional body, plus a
 * callback Handler that can be attached. createConnection builds a POST with JSON and gzip
 * headers, the API key and device ID headers, and headers mapped from the hints.
 * createRemoteConfigConnection builds a GET with only Accept and User-Agent. Neither method
 * connects or writes the payload.
 */
package io.embrace.android.embracesdk;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

class EmbRequest {
    private static final String EmbContentEncodingGzip = "gzip";
    private static final String EmbUserAgentFormat = "Embrace/a/%s";
    /**
     * Built once in the constructor, so EmbManager.getInstance() must be usable whenever a request
     * is created.
     */
    private final String userAgent;
    private static final String EmbAppIdHeader = "X-EM-AID";
    private static final String EmbDeviceIdHeader = "X-EM-DID";
    private static final String EmbStoryIdHeader = "X-EM-SID";
    private static final String EmbLogIdHeader = "X-EM-LID";

    static final String EMB_STORY_ID_HEADER_FORMAT = "%s:%s";

    private final URL url;
    private final byte[] payload;
    /**
     * Not sent as given: only three known keys are turned into request headers.
     */
    private final Map<String, String> headers;
    private Handler callbackHandler;

    URL getUrl() {
        return url;
    }

    byte[] getPayload() {
        return payload;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    EmbRequest(URL url) {
        this(url, null);
    }

    EmbRequest(URL url, Map<String, String> headers) {
        this(url, headers, null);
    }

    EmbRequest(URL url, Map<String, String> headers, byte[] payload) {
        this.url = url;
        this.headers = headers;
        this.payload = payload;
        // The SDK version string fills the single %s in the user-agent format.
        this.userAgent = String.format(EmbUserAgentFormat, EmbManager.getInstance().getEmbraceVersionString());
    }

    Handler getCallbackHandler() {
        return callbackHandler;
    }

    synchronized void setCallbackHandler(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    HttpURLConnection createConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        // These defaults go on every POST. Content-Type may be replaced below by a hint.
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Content-Encoding", EmbContentEncodingGzip);
        connection.setRequestProperty("Accept-Encoding", EmbContentEncodingGzip);
        connection.setRequestProperty(EmbAppIdHeader, EmbManager.getInstance().getApiKey());
        connection.setRequestProperty(EmbDeviceIdHeader, EmbSystemUtils.getInstance().getDeviceId());

        if (headers != null) {
                // Keys are hints, not header names. internal_content_type replaces the JSON
                // Content-Type, and story_id_header and log_id_header become X-EM-SID and
                // X-EM-LID. Any other key is ignored.
                if (headers.containsKey("internal_content_type")) {
                    connection.setRequestProperty("Content-Type", headers.get("internal_content_type"));
                }

                if (headers.containsKey("story_id_header")) {
                    connection.setRequestProperty(EmbStoryIdHeader, headers.get("story_id_header"));
                }

                if (headers.containsKey("log_id_header")) {
                    connection.setRequestProperty(EmbLogIdHeader, headers.get("log_id_header"));
                }
        }

        // setDoOutput(true) lets the body be written to the connection's output stream.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        return connection;
    }

    /**
     * Sends no API key, device ID, content-type or gzip headers, unlike createConnection.
     */
    HttpURLConnection createRemoteConfigConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestMethod("GET");

        return connection;
    }
}
