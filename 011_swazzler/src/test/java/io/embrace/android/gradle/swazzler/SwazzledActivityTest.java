package io.embrace.android.gradle.swazzler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.embrace.android.embracesdk.Embrace;
import io.embrace.example.ExampleRun;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * An activity that the swazzle task rewrote, in the example app with the SDK started,
 * calls the SDK's hooks: its start logs a view breadcrumb and its stop sends the app to the
 * background, which ends the session.
 */
public class SwazzledActivityTest extends ExampleRun {

    @Test
    @SuppressWarnings("unchecked")
    public void swazzledActivityDrivesSdk() throws Exception {
        Embrace.getInstance().start(RuntimeEnvironment.getApplication());
        URL classes = new File(System.getProperty("swazzled.classes")).toURI().toURL();
        Class<? extends Activity> swazzled = (Class<? extends Activity>) new URLClassLoader(new URL[] {classes},
                getClass().getClassLoader()).loadClass("io.embrace.example.swazzled.SwazzledActivity");
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(swazzled).setup();
        backend.await("/config", "", 5000);
        controller.pause().stop();
        idle(java.time.Duration.ofMillis(600));

        JSONObject session = new JSONObject(backend.await("log/sessions", "\"t\":\"en\"", 3000).bodyText());
        String views = session.getJSONObject("br").getJSONArray("vb").toString();
        System.out.println("session of the swazzled activity, view breadcrumbs: " + views);
        assertTrue(views.contains("io.embrace.example.swazzled.SwazzledActivity"));
        assertEquals("inactive", session.getJSONObject("s").getString("ls"));
    }
}
