package io.embrace.android.embracesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives battery state change broadcasts from the system and passes them on to the PowerManager.
 */
public class BatteryBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every intent that arrives is forwarded unfiltered; the receiver's registration decides
        // which broadcasts arrive.
        PowerManager.getManager().handleBatteryStateChange(intent);
    }
}
