/*
 * Throws a crash with a cause on a worker thread and waits for the crash event on "log/events". It
 * then checks that the event is sent only once and that exactly one unsent session is saved.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.util.Map;

import io.embrace.android.embracesdk.helpers.FileCache;
import io.embrace.example.ExampleRun;

/**
 * An uncaught exception is sent once as a crash event with its causes innermost first, and
 * the session is saved as crashed.
 */
public class CrashTest extends ExampleRun {

    @Test
    public void uncaughtExceptionIsSentOnceAndSessionSaved() throws Exception {
        open();
        // The cause chain is two deep, so "ex" must hold two entries.
        RuntimeException crash = new IllegalStateException("checkout broke", new IOException("disk full"));
        // The thread's death already hands the crash to the default handler, and the manual call
        // at 414 passes it a second time, which the single-send check at 421 covers.
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, crash);

        JSONObject event = new JSONObject(backend.await("log/events", "_crash_report", 3000).bodyText());
        JSONArray exceptions = event.getJSONObject("cr").getJSONArray("ex");
        // Innermost first: the IOException cause comes before its wrapper.
        assertEquals("java.io.IOException", exceptions.getJSONObject(0).getString("n"));
        assertEquals("java.lang.IllegalStateException", exceptions.getJSONObject(1).getString("n"));
        // Leaves time for a duplicate crash send to arrive before counting.
        Thread.sleep(500);
        assertEquals(1, backend.receivedAt("log/events").stream().filter(r -> r.bodyText().contains("_crash_report")).count());

        Map<String, String> saved;
        synchronized (SessionManager.manager) { // the heartbeat rewrites the file each second
            saved = FileUtils.readMapFromFile(FileCache.UNSENT_SESSIONS);
        }
        assertEquals(1, saved.size());
        assertFalse(new JSONObject(saved.values().iterator().next()).getBoolean("ce"));
    }
}
