package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.helpers.EmbraceApiCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Runs one API request away from the caller's thread: writes the request's payload as the gzip
 * body its headers announce, reads the answer and hands it to the callback: onSuccess with the
 * body for a 2xx answer, onError with the body and status otherwise, onException when the request
 * itself fails.
 */
class EmbraceAsyncTask implements Runnable {

    /**
     * Shared by every request except crash events, which have their own thread so that they are
     * not queued behind other requests.
     */
    static final Executor THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(2);
    static final Executor CRASH_THREAD_POOL_EXECUTOR = Executors.newSingleThreadExecutor();

    private final HttpURLConnection connection;
    private final EmbraceApiRequest request;
    private final EmbraceApiCallback callback;

    EmbraceAsyncTask(HttpURLConnection connection, EmbraceApiRequest request, EmbraceApiCallback callback) {
        this.connection = connection;
        this.request = request;
        this.callback = callback;
    }

    void executeOnExecutor(Executor executor) {
        executor.execute(this);
    }

    @Override
    public void run() {
        int responseCode;
        String body;
        try {
            byte[] payload = request.getPayload();
            if (payload != null) {
                try (OutputStream out = new GZIPOutputStream(connection.getOutputStream())) {
                    out.write(payload);
                }
            }
            responseCode = connection.getResponseCode();
            boolean success = responseCode >= 200 && responseCode < 300;
            body = read(success ? connection.getInputStream() : connection.getErrorStream(),
                    "gzip".equals(connection.getContentEncoding()));
        } catch (Exception e) {
            if (callback != null) {
                callback.onException(e);
            }
            return;
        } finally {
            connection.disconnect();
        }
        if (callback == null) {
            return;
        }
        try {
            if (responseCode >= 200 && responseCode < 300) {
                callback.onSuccess(body);
            } else {
                callback.onError(body, responseCode);
            }
        } catch (Exception e) {
            EmbraceLogger.logWarning("error while handling the answer of " + request.getUrl(), e);
        }
    }

    private static String read(InputStream stream, boolean gzip) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream in = gzip ? new GZIPInputStream(stream) : stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}
