package io.embrace.example;

import org.junit.Test;

import io.embrace.android.embracesdk.Embrace;
import io.embrace.stubs.backend.StandInBackend;

/**
 * Runs the example app: opens it, waits for the config, sends it to the background and prints
 * what the backend received. See README for the command.
 */
public class ExampleApp extends ExampleRun {

    @Test
    public void run() throws Exception {
        open();
        System.out.println("SDK started: " + Embrace.getInstance().isStarted());
        toBackground();
        backend.await("log/sessions", "\"t\":\"en\"", 3000);
        for (StandInBackend.Received request : backend.received()) {
            System.out.println("backend received: " + request);
        }
    }
}
