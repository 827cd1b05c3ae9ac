package io.embrace.android.embracesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A {@link BroadcastReceiver} for Power Save mode status changes.
 *
 */
class PowerSaverBroadcastReceiver extends BroadcastReceiver {
    /**
     * Receiving a broadcast changes no recorded state.
     */
    public void onReceive(Context context, Intent intent) {}
}
