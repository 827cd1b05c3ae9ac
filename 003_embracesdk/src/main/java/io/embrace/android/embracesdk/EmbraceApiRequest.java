/*
 * Describes one HTTP request to the server: its URL, optional header map and body bytes. It builds
 * connections for it. createConnection makes a POST that declares a JSON, gzip-encoded body and
 * carries the app and device id headers. It copies the recognised entries of the header map onto
 * HTTP headers. createRemoteConfigConnection makes a plain GET with only Accept and User-Agent.
 * The callback handler is set after construction under the instance lock.
 */
package io.embrace.android.embracesdk;

import android.os.Handler;

import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

class EmbraceApiRequest {

	private static final String APP_ID_HEADER = "X-EM-AID";
	private static final String DEVICE_ID_HEADER = "X-EM-DID";
    private static final String STORY_ID_HTTP_HEADER = "X-EM-SID";
    private static final String LOG_ID_HTTP_HEADER = "X-EM-LID";

    private static final String CONTENT_ENCODING_GZIP = "gzip";
	/**
	 * Filled once per request with the SDK version string at construction.
	 */
	private static final String USER_AGENT_FORMAT = "Embrace/a/%s";

	/**
	 * Not final and guarded by the instance lock, so another thread can attach it after
	 * construction.
	 */
	private Handler callbackHandler;
	private final URL url;
	private final Map<String, String> headers;
	private final byte[] payload;
	private final String userAgent;

	URL getUrl() {
        return url;
    }
	byte[] getPayload() {
        return payload;
    }
	Map<String, String> getHeaders() {
        return headers;
    }
	EmbraceApiRequest(URL url) {
        this(url, null, null);
    }
	EmbraceApiRequest(URL url, Map<String, String> headers) {
        this(url, headers, null);
    }

    /**
     * The header map and payload are kept as given and may be null.
     */
    EmbraceApiRequest(URL url, Map<String, String> headers, byte[] payload) {
		this.url = url;
		this.headers = headers;
		this.payload = payload;
        this.userAgent = String.format(USER_AGENT_FORMAT, EmbraceManager.getInstance().getEmbraceVersionString());
	}

	/**
	 * Gets the handler that should respond to this request's callback.
	 * @return the callback handler
	 */
	synchronized Handler getCallbackHandler() {
		return callbackHandler;
	}

	/**
	 * Sets the callback handler.
	 * @param callbackHandler the callback handler
	 */
	synchronized void setCallbackHandler(Handler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}

    /**
     * Creates the http connection that should be used to issue this request.
     *
     * @return the connection
     * @throws IOException if the connection cannot be opened
     */
	HttpURLConnection createConnection() throws IOException {
        // Only configures the connection; the network exchange happens when the caller uses it.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept", EmbracePrivateConstants.JSON_CONTENT_TYPE);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Content-Type", EmbracePrivateConstants.JSON_CONTENT_TYPE);
        // Declares the body gzip-encoded and asks for gzip responses.
        connection.setRequestProperty("Content-Encoding", CONTENT_ENCODING_GZIP);
        connection.setRequestProperty("Accept-Encoding", CONTENT_ENCODING_GZIP);
        // Every POST carries the app id and the stored device id.
        connection.setRequestProperty(APP_ID_HEADER, EmbraceManager.getInstance().getBuildInfo().getAppId());
        connection.setRequestProperty(DEVICE_ID_HEADER, EmbraceSharedPreferences.getInstance().getDeviceId());

        if (headers != null) {
            // Only these three internal keys are read; other map entries are ignored.
            if (headers.containsKey(EmbracePrivateConstants.INTERNAL_CONTENT_TYPE_HEADER)) {
                // Replaces the JSON content type set above.
                connection.setRequestProperty("Content-Type", headers.get(EmbracePrivateConstants.INTERNAL_CONTENT_TYPE_HEADER));
            }
            if (headers.containsKey(EmbracePrivateConstants.STORY_ID_HEADER) ){
                connection.setRequestProperty(STORY_ID_HTTP_HEADER, headers.get(EmbracePrivateConstants.STORY_ID_HEADER));
            }
            if (headers.containsKey(EmbracePrivateConstants.LOG_ID_HEADER)) {
                connection.setRequestProperty(LOG_ID_HTTP_HEADER, headers.get(EmbracePrivateConstants.LOG_ID_HEADER));
            }
        }

        // POST with output enabled so a body can be written.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        return connection;
    }

	/**
	 * Creates the http connection that should be used to fetch the remote config.
	 * @return the connection
	 * @throws IOException if the connection cannot be opened
	 */
	HttpURLConnection createRemoteConfigConnection() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Accept", EmbracePrivateConstants.JSON_CONTENT_TYPE);
	    connection.setRequestProperty("User-Agent", userAgent);
        // Unlike POST requests, carries no app, device or content headers.
        connection.setRequestMethod("GET");
		return connection;
	}

}
