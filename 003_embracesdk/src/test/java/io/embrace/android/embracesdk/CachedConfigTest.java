package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import io.embrace.example.ExampleRun;

/**
 * The config cached by an earlier run is applied at start, before the fetch: a cached
 * config that leaves this device out keeps the SDK off.
 */
public class CachedConfigTest extends ExampleRun {

    @Test
    public void cachedDisablingConfigKeepsSdkOff() throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "config").toPath(),
                "{\"threshold\":0,\"offset\":0}".getBytes());
        backend.setConfig("{\"threshold\":0}");
        open();
        assertFalse(Embrace.getInstance().isStarted());
        assertEquals(1, backend.received().size());
    }
}
