/*
 * Runs the app once against a backend serving a config that disables the log type, lists the gold
 * persona, turns screenshots off and captures GET bodies for example.com/cart, then checks each
 * setting by what the SDK does and reads back the cached file.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import io.embrace.example.ExampleRun;

/**
 * The served config is applied and cached: its disabled message types and personas take
 * effect, and the cache holds what it said.
 */
public class RemoteConfigTest extends ExampleRun {

    @Test
    public void servedConfigIsAppliedAndCached() throws Exception {
        // The config must be set before open(), because starting the app is what fetches it.
        backend.setConfig("{\"disabled_message_types\":[\"log\"],\"personas\":[\"gold\"],\"screenshots_enabled\":false,"
                + "\"network_capture\":[{\"id\":\"r1\",\"url\":\"example.com/cart\",\"method\":\"GET\"}]}");
        open();
        Embrace embrace = Embrace.getInstance();
        embrace.logError("dropped", false, null);
        embrace.setUserPersona("gold");
        embrace.startEvent("late_one", null, true, null);
        idle(java.time.Duration.ofMillis(1000));

        // The URL adds a scheme and a query that the rule's url lacks, so the rule must still
        // match on host and path.
        assertTrue(embrace.shouldCaptureNetworkBody("https://example.com/cart?x=1", "GET"));
        assertTrue(backend.await("log/users", "gold", 3000) != null);
        // The short wait should time out: "log" is disabled, so this error is not sent.
        assertNull(backend.await("log/logging", "dropped", 500));
        // The served config is cached in a file named config in the app's files directory.
        JSONObject cached = new JSONObject(new String(Files.readAllBytes(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "config").toPath())));
        assertTrue(cached.getJSONArray("disabled_message_types").toString().contains("log"));
        assertTrue(cached.getJSONArray("network_capture").length() == 1);
        assertTrue(!cached.getBoolean("screenshots_enabled"));
    }
}
