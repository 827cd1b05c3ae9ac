package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import io.embrace.example.ExampleRun;

/**
 * An internal SDK error is sent to the debug message endpoint; a warning, below the
 * manager's severity, is not.
 */
public class DebugMessagesTest extends ExampleRun {

    @Test
    public void internalErrorsAreSentAsDebugMessages() throws Exception {
        open();
        Embrace.getInstance().endEvent("never_started", null);
        Embrace.getInstance().startEvent("bad#name", null, false, null);

        JSONObject message = new JSONObject(backend.await("debugMessages", "never_started", 3000).bodyText());
        assertEquals("error", message.getJSONObject("db").getString("sv"));
        assertNull(backend.await("debugMessages", "must not contain", 500));
    }
}
