package io.embrace.android.embracesdk.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import io.embrace.android.embracesdk.volley.swazzle.callback.com.android.volley.ExecutorDelivery;
import io.embrace.example.ExampleRun;

/**
 * Volley's response hook records the call with its overridden URL, trace id and, when a
 * network body rule of the config matches, its captured headers and bodies; a call delivered
 * before the SDK started is not recorded.
 */
public class ExecutorDeliveryTest extends ExampleRun {

    @Test
    public void responseHookRecordsCall() throws Exception {
        StringRequest early = new StringRequest("https://shop.example.com/early", r -> { }, e -> { });
        ExecutorDelivery._prePostResponse(early, Response.success("ok", VolleyRequests.cacheEntry("{}")), null);
        idle(Duration.ofMillis(10));

        backend.setConfig("{\"network_capture\":[{\"id\":\"r1\",\"url\":\"shop.example.com/cart\",\"method\":\"POST\"}]}");
        open();
        long sent = System.currentTimeMillis();
        ExecutorDelivery._prePostResponse(VolleyRequests.cartRequest(),
                Response.success("ok", VolleyRequests.cacheEntry("{\"total\":12}")), null);
        idle(Duration.ofMillis(10));
        toBackground();

        String session = backend.await("log/sessions", "\"t\":\"en\"", 3000).bodyText();
        assertFalse(session.contains("early"));
        JSONObject call = new JSONObject(session).getJSONObject("p").getJSONObject("nr").getJSONObject("hr")
                .getJSONObject("rd").getJSONObject("POST_https://shop.example.com/cart/item").getJSONArray("rq").getJSONObject(0);
        assertEquals(200, call.getInt("rc"));
        // It started at the server's date of the response, a second before it came.
        assertEquals(sent - 1000, call.getLong("st"), 500);
        assertEquals("trace-9", call.getString("ti"));
        JSONObject captured = call.getJSONObject("nb");
        assertEquals("{\"qty\":2}", captured.getString("qb"));
        assertEquals("lang=en", captured.getString("qq"));
        assertEquals("{\"total\":12}", captured.getString("sb"));
        assertEquals("application/json", captured.getJSONObject("sh").getString("Content-Type"));
        assertEquals("trace-9", captured.getJSONObject("qh").getString("x-emb-trace-id"));
    }
}
