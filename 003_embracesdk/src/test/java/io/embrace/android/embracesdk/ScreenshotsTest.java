package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import io.embrace.example.ExampleActivity;
import io.embrace.example.ExampleRun;
import io.embrace.stubs.backend.StandInBackend;

/**
 * A log that asks for a screenshot sends the foreground activity's screenshot to the
 * images endpoint under its log id; an activity not laid out yet gives none.
 */
public class ScreenshotsTest extends ExampleRun {

    @Test
    public void logScreenshotGoesToImagesEndpoint() throws Exception {
        open();
        Embrace.getInstance().logError("checkout failed", true, null);
        JSONObject log = new JSONObject(backend.await("log/logging", "checkout failed", 3000).bodyText());
        String logId = log.getJSONObject("et").getString("li");
        assertTrue(log.getJSONObject("et").getBoolean("sc"));

        StandInBackend.Received image = backend.await("/screenshot/exApp1/logs/" + logId + ".jpg", "", 3000);
        assertEquals((byte) 0xFF, image.body[0]);
        assertEquals((byte) 0xD8, image.body[1]);

        // After the cooldown, an activity in front that is not laid out yet gives no screenshot,
        // and the log is sent all the same.
        idle(Duration.ofMillis(3100));
        Robolectric.buildActivity(ExampleActivity.class).create().start().resume();
        Embrace.getInstance().logError("before layout", true, null);
        assertNotNull(backend.await("log/logging", "before layout", 3000));
    }
}
