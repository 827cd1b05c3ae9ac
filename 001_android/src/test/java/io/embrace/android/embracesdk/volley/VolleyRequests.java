/*
 * Builds the Volley request and cache entry that the hook tests pass to the response and error
 * hooks. cartRequest overrides getHeaders and getBody in an anonymous StringRequest, so each call
 * returns a fresh header map and body. cacheEntry stamps serverDate one second before now, which
 * the response test reads back as the call's start time.
 */
package io.embrace.android.embracesdk.volley;

import com.android.volley.Cache;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley objects as an app's requests and responses carry them.
 */
final class VolleyRequests {

    private VolleyRequests() {
    }

    /** A POST with a body, a query, the path override and trace id headers. */
    static StringRequest cartRequest() {
        return new StringRequest(com.android.volley.Request.Method.POST, "https://shop.example.com/cart/42?lang=en",
                response -> { }, error -> { }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The tests expect the recorded URL to end in this path instead of /cart/42, with
                // the query captured as "qq".
                headers.put("x-emb-path", "/cart/item");
                headers.put("x-emb-trace-id", "trace-9");
                return headers;
            }

            @Override
            public byte[] getBody() {
                return "{\"qty\":2}".getBytes(StandardCharsets.UTF_8);
            }
        };
    }

    static Cache.Entry cacheEntry(String body) {
        Cache.Entry entry = new Cache.Entry();
        entry.data = body.getBytes(StandardCharsets.UTF_8);
        // Each field reads the clock separately, so serverDate and lastModified can differ by more
        // than their stated offsets.
        entry.serverDate = System.currentTimeMillis() - 1000;
        // 86,400,000 ms is 24 hours, so lastModified lies a day before now, well before
        // serverDate.
        entry.lastModified = System.currentTimeMillis() - 86_400_000L;
        entry.responseHeaders = new HashMap<>();
        entry.responseHeaders.put("Content-Type", "application/json");
        return entry;
    }
}
