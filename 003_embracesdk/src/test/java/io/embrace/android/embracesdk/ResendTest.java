package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import io.embrace.android.embracesdk.helpers.FileCache;
import io.embrace.example.ExampleRun;

/**
 * What an earlier run could not send, kept in the cache
 * files, is sent again after this start, also without the type or severity it was kept with; a
 * refused request is kept, once, for the next one.
 */
public class ResendTest extends ExampleRun {

    @Test
    public void cachedFailuresAreSentAgain() throws Exception {
        // As the earlier run's FileUtils wrote them: serialized objects in the app's files.
        writeObject("failed.events", new ArrayList<>(Arrays.asList(
                "{\"v\":13,\"et\":{\"t\":\"info\",\"li\":\"OLD1\",\"n\":\"kept from last run\",\"ts\":1}}",
                "{\"v\":13,\"et\":{\"li\":\"OLD2\",\"n\":\"kept without type\",\"ts\":1}}")));
        writeObject("failed.debug.messages", new ArrayList<>(Collections.singletonList(
                "{\"db\":{\"m\":\"kept without severity\",\"ts\":1}}")));
        writeObject("unsent.sessions", new HashMap<>(Collections.singletonMap("CRASHED1",
                "{\"id\":\"CRASHED1\",\"st\":1,\"sn\":3,\"ce\":false}")));
        open();
        assertNotNull(backend.await("log/logging", "kept from last run", 3000));
        assertNotNull(backend.await("log/sessions", "CRASHED1", 3000));
        assertNotNull(backend.await("log/events", "kept without type", 3000));
        assertNotNull(backend.await("debugMessages", "kept without severity", 3000));

        backend.setRefusing(true);
        Embrace.getInstance().logInfo("refused once", false, null);
        assertNotNull(backend.await("log/logging", "refused once", 3000));
        Thread.sleep(300);
        assertTrue(FileUtils.readCollectionFromFile(FileCache.FAILED_EVENTS).toString().contains("refused once"));

        // The next retry, at a network change, is refused too: the log is kept once.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(Duration.ofMillis(10));
        long deadline = System.currentTimeMillis() + 3000;
        while (backend.receivedAt("log/logging").stream().filter(r -> r.bodyText().contains("refused once")).count() < 2
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        assertEquals(1, FileUtils.readCollectionFromFile(FileCache.FAILED_EVENTS).stream()
                .filter(event -> event.toString().contains("refused once")).count());
    }

    private static void writeObject(String name, Object contents) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(contents);
        }
    }
}
