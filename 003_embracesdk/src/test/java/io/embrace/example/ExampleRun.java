package io.embrace.example;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import io.embrace.stubs.backend.StandInBackend;

/**
 * The example app, an activity that starts the SDK, under Robolectric against the stand-in
 * backend, which serves the config given in -Dexample.config (a JSON object, by default empty).
 * The SDK's singletons live for the process: one app run, one test method, per class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ExampleRun {

    /** The port of the base URL in the example app's manifest. */
    public static final int BACKEND_PORT = 18089;

    protected StandInBackend backend;
    protected ActivityController<ExampleActivity> app;

    @Before
    public void startBackend() throws Exception {
        backend = new StandInBackend(BACKEND_PORT);
        backend.setConfig(System.getProperty("example.config", "{}"));
        ExampleDevice.prepare();
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    /** Opens the app and waits until the SDK has applied the config it fetched. */
    protected void open() throws InterruptedException {
        app = Robolectric.buildActivity(ExampleActivity.class).setup();
        backend.await("/config", "", 5000);
        Thread.sleep(300);
    }

    /** Sends the app to the background, which ends the session. */
    protected void toBackground() {
        app.pause().stop();
        idle(Duration.ofMillis(600));
    }

    /** Brings the app back to the foreground, which starts a session. */
    protected void toForeground() {
        app.restart().resume();
        idle(Duration.ofMillis(10));
    }

    /** Runs what the app's main looper has due within that time. */
    protected static void idle(Duration duration) {
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
