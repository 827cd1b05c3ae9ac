/*
 * Logs two calls and one client error through the entry class, then ends the session and reads its
 * network payload under "p"/"nr"/"hr". Calls are grouped in "rd" and client errors listed in "pr".
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import io.embrace.android.embracesdk.network.NetworkCaptureData;
import io.embrace.android.embracesdk.network.http.HttpMethod;
import io.embrace.example.ExampleRun;

/**
 * Network calls and client errors logged through the entry class land in the session's
 * network payload, with their trace id and capture data; a URL matching a disabled pattern does
 * not.
 */
public class NetworkCallsTest extends ExampleRun {

    @Test
    public void callsLandInSessionUnlessUrlDisabled() throws Exception {
        backend.setConfig("{\"disabled_url_patterns\":[\".*/private/.*\"]}");
        open();
        Embrace embrace = Embrace.getInstance();
        long now = System.currentTimeMillis();
        // The request body bytes are sent as text under "nb"/"qb" by NetworkCaptureData.toJson.
        NetworkCaptureData captured = new NetworkCaptureData().withRequestBody("{\"q\":1}".getBytes());
        embrace.logNetworkCall("https://shop.example.com/cart?id=1", HttpMethod.POST, 201, now - 80, now, 7, 512, "trace-1", captured);
        embrace.logNetworkCall("https://shop.example.com/private/key", HttpMethod.GET, 200, now - 80, now, 0, 10, null, null);
        // A client error has no status code; it lands in "pr" with "no host" as "de".
        embrace.logNetworkClientError("https://down.example.com/x", HttpMethod.GET, now - 30, now, "java.net.UnknownHostException", "no host", null, null);
        toBackground();

        String session = backend.await("log/sessions", "\"t\":\"en\"", 3000).bodyText();
        JSONObject requests = new JSONObject(session).getJSONObject("p").getJSONObject("nr").getJSONObject("hr");
        JSONObject call = requests.getJSONObject("rd").getJSONObject("POST_https://shop.example.com/cart")
                .getJSONArray("rq").getJSONObject(0);
        assertEquals(201, call.getInt("rc"));
        assertEquals("trace-1", call.getString("ti"));
        assertEquals("{\"q\":1}", call.getJSONObject("nb").getString("qb"));
        assertEquals("no host", requests.getJSONArray("pr").getJSONObject(0).getString("de"));
        // The whole body is searched, so the disabled URL appears neither as a key nor inside any
        // entry.
        assertFalse(session.contains("private"));
        // Only the POST group exists; the disabled GET makes no second key.
        assertTrue(requests.getJSONObject("rd").length() == 1);
    }
}
