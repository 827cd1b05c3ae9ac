package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import io.embrace.example.ExampleRun;

/**
 * The app starts the SDK, which fetches its config, starts the first session and installs
 * its crash handler, also when the cached config is unreadable.
 */
public class StartTest extends ExampleRun {

    @Test
    public void startFetchesConfigAndStartsSession() throws Exception {
        // A config cached by an earlier run, cut short by an interrupted write, counts as none.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "config").toPath(),
                "{\"threshold\":".getBytes());
        open();
        assertTrue(Embrace.getInstance().isStarted());
        assertEquals("appId=exApp1", backend.receivedAt("/config").get(0).query.split("&")[0]);
        assertNotNull(backend.await("log/sessions", "\"t\":\"st\"", 3000));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof EmbraceExceptionHandler);
    }
}
