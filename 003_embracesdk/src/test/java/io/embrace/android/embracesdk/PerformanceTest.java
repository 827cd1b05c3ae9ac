package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import io.embrace.android.embracesdk.health.HealthMonitor;
import io.embrace.example.ExampleRun;
import io.embrace.example.ShadowDeviceContextImpl;

/**
 * Battery level and charging, memory samples and the low-memory warning, network
 * reachability and a blocked main thread land in the session's performance payload.
 */
public class PerformanceTest extends ExampleRun {

    @Test
    public void devicePerformanceReachesSession() throws Exception {
        open();
        android.app.Application application = RuntimeEnvironment.getApplication();
        ShadowDeviceContextImpl.battery = ShadowDeviceContextImpl.batteryState(55, BatteryManager.BATTERY_STATUS_CHARGING);
        application.sendBroadcast(ShadowDeviceContextImpl.battery);
        idle(Duration.ofMillis(10));
        Thread.sleep(200);
        ShadowDeviceContextImpl.battery = ShadowDeviceContextImpl.batteryState(56, BatteryManager.BATTERY_STATUS_DISCHARGING);
        application.sendBroadcast(ShadowDeviceContextImpl.battery);
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.DISCONNECTED));
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(Duration.ofMillis(10));
        // The main thread does not answer the health monitor's heartbeat for 3 s, while the
        // monitor's checks, timed on the app's clock, go on.
        for (int i = 0; i < 15; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            Thread.sleep(200);
        }
        toBackground();

        JSONObject performance = new JSONObject(backend.await("log/sessions", "\"t\":\"en\"", 3000).bodyText())
                .getJSONObject("p");
        assertEquals(0.56, performance.getDouble("bt"), 0.001);
        // One battery sample a minute, the first at the start.
        assertEquals(1, performance.getJSONArray("bm").length());
        JSONObject charging = performance.getJSONArray("bc").getJSONObject(0);
        assertTrue(charging.getLong("en") >= charging.getLong("st"));
        assertTrue(performance.getJSONArray("me").length() > 0);
        assertEquals(1, performance.getJSONArray("mw").length());
        assertTrue(performance.getJSONArray("ns").toString().contains("none"));
        long longestAnr = 0;
        for (int i = 0; i < performance.getJSONArray("anr").length(); i++) {
            JSONObject anr = performance.getJSONArray("anr").getJSONObject(i);
            longestAnr = Math.max(longestAnr, anr.optLong("en", anr.optLong("lk")) - anr.getLong("st"));
        }
        // The health monitor's threshold is 1000 ms; its checks run on their own clock.
        assertTrue("longest ANR " + longestAnr, longestAnr > 1000);
    }

    @Test
    public void healthMonitorStartsAgainAfterStop() {
        HealthMonitor monitor = new HealthMonitor(Looper.getMainLooper());
        monitor.start();
        monitor.stop();
        // A thread that ended cannot start again: this would throw without a new one.
        monitor.start();
        monitor.stop();
    }

    @Test
    public void cpuSamplerStopsWithoutWaitingOnTheDisable() {
        // Below Android O the CPU sampler runs; a disable right after an enable meets the first
        // sample in progress, which must not wait for the disable's own lock until its timeout.
        ProcessManager manager = ProcessManager.getManager();
        for (int i = 0; i < 20; i++) {
            manager.onManagerStatusChanged(true);
            long start = System.currentTimeMillis();
            manager.onManagerStatusChanged(false);
            assertTrue(System.currentTimeMillis() - start < 1000);
        }
    }
}
