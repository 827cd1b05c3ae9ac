package io.embrace.example;

import android.app.Application;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * What a real device has and Robolectric's lacks: an ANDROID_ID and an uptime of more than a
 * moment (the battery state comes from ShadowDeviceContextImpl).
 */
public final class ExampleDevice {

    private ExampleDevice() {
    }

    public static Application prepare() {
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "3f7a9c2e1b4d8e60");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        return application;
    }
}
