/*
 * Resumes a splash activity and then the main activity, and watches the startup events on
 * "log/events" and the background state. The test then reads the view breadcrumbs from the ended
 * session.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import io.embrace.example.ExampleActivity;
import io.embrace.example.ExampleRun;
import io.embrace.example.SplashActivity;

/**
 * The Activity hooks drive the application state and log view breadcrumbs; a resumed
 * @StartupActivity leaves the startup moment open, the next activity ends it.
 */
public class HooksTest extends ExampleRun {

    @Test
    public void hooksDriveStateViewsAndStartup() throws Exception {
        // setup() takes the splash through create, start and resume.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        backend.await("/config", "", 5000);
        assertNotNull(backend.await("log/events", "\"t\":\"start\"", 3000));
        // The splash has resumed, yet within 500 ms no startup end is sent.
        assertNull(backend.await("log/events", "\"t\":\"end\"", 500));
        assertFalse(ApplicationStateManager.getManager().isInBackground());

        // The main activity resumes while the splash is still in the foreground, and this resume
        // ends the startup moment.
        ActivityController<ExampleActivity> main = Robolectric.buildActivity(ExampleActivity.class).setup();
        splash.pause().stop().destroy();
        assertNotNull(backend.await("log/events", "\"t\":\"end\"", 3000));

        // With the splash already destroyed, stopping the main activity leaves none visible, which
        // moves the app to the background and ends the session.
        main.pause().stop();
        idle(Duration.ofMillis(600));
        assertTrue(ApplicationStateManager.getManager().isInBackground());
        JSONObject session = new JSONObject(backend.await("log/sessions", "\"t\":\"en\"", 3000).bodyText());
        JSONArray views = session.getJSONObject("br").getJSONArray("vb");
        // View breadcrumbs follow the resume order: the splash first, then the main activity.
        assertEquals("io.embrace.example.SplashActivity", views.getJSONObject(0).getString("vn"));
        assertEquals("io.embrace.example.ExampleActivity", views.getJSONObject(1).getString("vn"));
    }
}
