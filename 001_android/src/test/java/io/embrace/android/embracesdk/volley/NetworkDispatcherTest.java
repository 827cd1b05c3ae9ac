/*
 * Drives Volley's network error hook with the cart request from VolleyRequests and an error
 * carrying a network time of 1200 ms, then sends the app to the background and reads the session
 * body that contains the end fragment. The recorded client error must use the request's x-emb-path
 * header as its path, its trace id header as "ti", and the error's class and message as "ed" and
 * "de".
 */
package io.embrace.android.embracesdk.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;

import io.embrace.android.embracesdk.volley.swazzle.callback.com.android.volley.NetworkDispatcher;
import io.embrace.example.ExampleRun;

/**
 * Volley's error hook records a client error with its overridden URL, trace id and network
 * time; no capture when no rule of the config matches.
 */
public class NetworkDispatcherTest extends ExampleRun {

    @Test
    public void errorHookRecordsClientError() throws Exception {
        open();
        StringRequest request = VolleyRequests.cartRequest();
        request.setCacheEntry(VolleyRequests.cacheEntry("{}"));
        VolleyError error = new VolleyError("connection reset");
        // Volley's NetworkDispatcher sets the network time; the setter is package-private.
        Method setNetworkTime = VolleyError.class.getDeclaredMethod("setNetworkTimeMs", long.class);
        setNetworkTime.setAccessible(true);
        // The duration check below expects at least this value, so a change in how the hook
        // derives "dur" from the error's network time shows up here.
        setNetworkTime.invoke(error, 1200L);
        NetworkDispatcher._preParseAndDeliverNetworkError(request, error);
        toBackground();

        String session = backend.await("log/sessions", "\"t\":\"en\"", 3000).bodyText();
        // Client errors are read from the "pr" array, while the response test reads answered calls
        // from "rd", keyed by method and URL.
        JSONObject call = new JSONObject(session).getJSONObject("p").getJSONObject("nr").getJSONObject("hr")
                .getJSONArray("pr").getJSONObject(0);
        assertEquals("https://shop.example.com/cart/item", call.getString("url"));
        assertEquals("com.android.volley.VolleyError", call.getString("ed"));
        assertEquals("connection reset", call.getString("de"));
        assertEquals("trace-9", call.getString("ti"));
        assertTrue(call.getLong("dur") >= 1200);
        // This test sets no config, so no capture rule matches and the call carries no "nb"
        // object.
        assertFalse(call.has("nb"));
    }
}
