package io.embrace.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the SDK's backend (config, events, sessions, users, logs, images and debug
 * messages), on this machine's loopback address. It answers a config request with the config it
 * was given, after a delay if one is set, and keeps every request it receives, its body
 * gunzipped. While refusing, it answers every other request with 500.
 */
public final class StandInBackend implements AutoCloseable {

    /**
     * One request as the backend received it.
     */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final byte[] body;

        Received(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + " " + bodyText();
        }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();
    private volatile String config = "{}";
    private volatile boolean refusing;
    private volatile long configDelayMillis;

    public StandInBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * Holds each config answer back that long, as a slow network would.
     */
    public void setConfigDelayMillis(long configDelayMillis) {
        this.configDelayMillis = configDelayMillis;
    }

    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /**
     * @return the requests whose path ends with the given one, such as "log/events"
     */
    public synchronized List<Received> receivedAt(String pathEnd) {
        List<Received> result = new ArrayList<>();
        for (Received request : received) {
            if (request.path.endsWith(pathEnd)) {
                result.add(request);
            }
        }
        return result;
    }

    /**
     * Waits until a request at that path whose body holds the given text has arrived.
     *
     * @return that request, or null when none came within the time
     */
    public Received await(String pathEnd, String bodyContains, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        do {
            for (Received request : receivedAt(pathEnd)) {
                if (request.bodyText().contains(bodyContains)) {
                    return request;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) && body.length > 0) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            received.add(new Received(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body));
        }
        boolean isConfig = path.endsWith("/config");
        if (isConfig && configDelayMillis > 0) {
            try {
                Thread.sleep(configDelayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        byte[] answer = (isConfig ? config : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(refusing && !isConfig ? 500 : 200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
