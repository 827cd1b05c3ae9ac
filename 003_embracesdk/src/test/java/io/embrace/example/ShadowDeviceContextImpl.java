package io.embrace.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The device's battery, as Android keeps it: registering for ACTION_BATTERY_CHANGED returns the
 * current battery state at once, and the receiver gets it later on the main looper (Robolectric's
 * own sticky broadcasts reach the receiver before the registration returns).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDeviceContextImpl extends ShadowContextImpl {

    /** The battery state the device reports: 80 %, discharging. */
    public static Intent battery = batteryState(80, BatteryManager.BATTERY_STATUS_DISCHARGING);

    @RealObject
    private Context realContext;

    public static Intent batteryState(int level, int status) {
        Intent state = new Intent(Intent.ACTION_BATTERY_CHANGED);
        state.putExtra(BatteryManager.EXTRA_LEVEL, level);
        state.putExtra(BatteryManager.EXTRA_SCALE, 100);
        state.putExtra(BatteryManager.EXTRA_STATUS, status);
        return state;
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Intent result = super.registerReceiver(receiver, filter);
        if (result == null && filter.hasAction(Intent.ACTION_BATTERY_CHANGED)) {
            Intent state = battery;
            if (receiver != null) {
                new Handler(Looper.getMainLooper()).post(() -> receiver.onReceive(realContext, state));
            }
            return state;
        }
        return result;
    }
}
