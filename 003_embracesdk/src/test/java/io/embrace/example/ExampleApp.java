package io.embrace.example;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;

import io.embrace.android.embracesdk.Embrace;
import io.embrace.android.embracesdk.network.http.HttpMethod;
import io.embrace.stubs.backend.StandInBackend;

/**
 * Runs the example app: opens it, waits for the config, sets the user, logs, records a moment, a
 * breadcrumb and a network call, goes to the background and back, and prints what the backend
 * received. See README for the command.
 */
public class ExampleApp extends ExampleRun {

    @Test
    public void run() throws Exception {
        open();
        Embrace embrace = Embrace.getInstance();
        System.out.println("SDK started: " + embrace.isStarted());
        embrace.setUserIdentifier("u-42");
        embrace.setUsername("ada");
        embrace.setUserPersona("vip");
        embrace.logInfo("cart opened", false, Collections.singletonMap("items", 3));
        embrace.logWarning("slow cart", false, null);
        embrace.logError("payment failed", false, null);
        embrace.startEvent("checkout", "order-1", false, Collections.singletonMap("total", 12.5));
        embrace.endEvent("checkout", "order-1");
        embrace.logBreadcrumb("checkout done");
        long now = System.currentTimeMillis();
        embrace.logNetworkCall("https://shop.example.com/cart?id=1", HttpMethod.GET, 200, now - 120, now, 0, 512, null, null);
        idle(Duration.ofMillis(1000));
        toBackground();
        backend.await("log/sessions", "\"t\":\"en\"", 3000);
        toForeground();
        backend.await("log/sessions", "\"sn\":2", 3000);
        for (StandInBackend.Received request : backend.received()) {
            System.out.println("backend received: " + request);
        }
    }
}
