package io.embrace.android.embracesdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import io.embrace.example.ExampleRun;

/**
 * After a startup that did not complete, the SDK starts in safe mode and records nothing
 * until the fetched config enables it.
 */
public class SafeModeTest extends ExampleRun {

    @Test
    public void incompleteStartupMeansSafeModeUntilConfigEnables() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("io.embrace.android.embracesdk", Context.MODE_PRIVATE)
                .edit().putString("io.embrace.sdkstartup", "startup_entered").commit();
        backend.setConfigDelayMillis(4000);
        open();
        assertTrue(backend.receivedAt("log/sessions").isEmpty());
        for (int wait = 0; wait < 60 && !Embrace.getInstance().isStarted(); wait++) {
            Thread.sleep(100);
        }
        assertTrue(Embrace.getInstance().isStarted());
        toBackground();
        toForeground();
        assertNotNull(backend.await("log/sessions", "\"t\":\"st\"", 3000));
    }
}
