package io.embrace.android.embracesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This BroadcastReceiver receives battery status updates from the system. The updates
 * received are passed along to {@link EmbPowerManager}.
 */
public class EmbBatteryBroadcastReceiver extends BroadcastReceiver {

    /**
     * This method passes any intents received by {@link EmbBatteryBroadcastReceiver}
     * into {@link EmbPowerManager} to be handled.
     *
     * @param context Context passed to the {@link BroadcastReceiver}
     * @param intent Intent to be passed into {@link EmbPowerManager}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // No action is checked here; every intent delivered to this receiver is forwarded as it
        // is.
        EmbPowerManager.getManager().handleBatteryStateChange(intent);
    }
}
