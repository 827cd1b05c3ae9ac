package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

import io.embrace.example.ExampleRun;
import io.embrace.stubs.backend.StandInBackend;

/**
 * Moments send their start and end; one left open past its threshold sends a late event;
 * the cold start's "_startup" moment ends when the first activity resumes.
 */
public class MomentsTest extends ExampleRun {

    @Test
    public void momentsStartEndAndGoLate() throws Exception {
        backend.setConfig("{\"event_limits\":{\"upload\":300,\"retry\":1000}}");
        open();
        assertNotNull(backend.await("log/events", "\"t\":\"end\",\"si\"", 3000));
        assertNotNull(backend.await("log/events", "\"n\":\"_startup\"", 100));

        Embrace embrace = Embrace.getInstance();
        embrace.startEvent("checkout", "order-1", false, Collections.singletonMap("total", 12.5));
        embrace.endEvent("checkout", "order-1");
        StandInBackend.Received start = backend.await("log/events", "\"total\":12.5", 3000);
        String storyId = new JSONObject(start.bodyText()).getJSONObject("et").getString("id");
        StandInBackend.Received end = backend.await("log/events", "\"t\":\"end\",\"si\"", 3000);
        assertNotNull(backend.await("log/events", "\"id\":\"" + storyId + "\",\"n\":\"checkout\",", 3000));

        // Started again before its end, a moment is late only by its newest start.
        embrace.startEvent("retry", "r-1", false, null);
        Thread.sleep(600);
        embrace.startEvent("retry", "r-1", false, null);
        Thread.sleep(600);
        embrace.endEvent("retry", "r-1");

        embrace.startEvent("upload", null, false, null);
        StandInBackend.Received late = backend.await("log/events", "\"t\":\"late\"", 3000);
        assertEquals("upload", new JSONObject(late.bodyText()).getJSONObject("et").getString("n"));
    }
}
