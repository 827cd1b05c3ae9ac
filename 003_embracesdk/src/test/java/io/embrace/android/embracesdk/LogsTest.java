/*
 * Configures a disabled pattern, sends four logs and inspects what arrives at "log/logging". The
 * types, properties and the array under "sk" are checked, and the log the pattern matches must be
 * missing.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

import io.embrace.example.ExampleRun;
import io.embrace.stubs.backend.StandInBackend;

/**
 * Info, warning and error logs reach the backend as events of their types; a log whose
 * name matches a disabled pattern of the config does not.
 */
public class LogsTest extends ExampleRun {

    @Test
    public void logsAreSentUnlessDisabledByPattern() throws Exception {
        // "secret.*" matches only the fourth message, "secret token leaked".
        backend.setConfig("{\"disabled_event_and_log_patterns\":[\"secret.*\"]}");
        open();
        Embrace embrace = Embrace.getInstance();
        // The properties map comes back under "et"/"pr", so "items" reads 3.
        embrace.logInfo("cart opened", false, Collections.singletonMap("items", 3));
        embrace.logWarning("slow cart", false, null);
        embrace.logError("payment failed", false, Collections.singletonMap("code", "E42"));
        embrace.logError("secret token leaked", false, null);

        StandInBackend.Received info = backend.await("log/logging", "cart opened", 3000);
        JSONObject event = new JSONObject(info.bodyText());
        assertEquals("info", event.getJSONObject("et").getString("t"));
        assertEquals(3, event.getJSONObject("et").getJSONObject("pr").getInt("items"));
        // The info log must carry a non-empty "tt" array under "sk".
        assertTrue(event.getJSONObject("sk").getJSONArray("tt").length() > 0);
        assertNotNull(backend.await("log/logging", "\"t\":\"warning\"", 3000));
        assertNotNull(backend.await("log/logging", "\"code\":\"E42\"", 3000));
        // A short wait suffices to show absence, since the others have already arrived by then.
        assertNull(backend.await("log/logging", "secret token", 500));
    }
}
