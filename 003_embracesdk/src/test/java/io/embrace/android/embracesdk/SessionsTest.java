/*
 * Runs one foreground, background and foreground cycle, parses the end message sent on background,
 * and then waits for the second session's start.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import io.embrace.example.ExampleRun;
import io.embrace.stubs.backend.StandInBackend;

/**
 * Going to the background ends the session with its payloads; coming back starts the next.
 */
public class SessionsTest extends ExampleRun {

    @Test
    public void backgroundEndsSessionAndForegroundStartsNext() throws Exception {
        open();
        toBackground();
        // await matches raw body text, so this picks the session end message out of all session
        // posts.
        StandInBackend.Received end = backend.await("log/sessions", "\"t\":\"en\"", 3000);
        assertNotNull(end);
        JSONObject message = new JSONObject(end.bodyText());
        for (String payload : new String[] {"u", "d", "a", "p", "br"}) {
            assertTrue("payload " + payload, message.has(payload));
        }
        // The first breadcrumb view names the activity that open() started.
        assertEquals("io.embrace.example.ExampleActivity",
                message.getJSONObject("br").getJSONArray("vb").getJSONObject(0).getString("vn"));
        assertTrue(message.getJSONObject("s").getBoolean("ce"));

        toForeground();
        // "sn":2 marks the second session of this run.
        assertNotNull(backend.await("log/sessions", "\"sn\":2", 3000));
    }
}
