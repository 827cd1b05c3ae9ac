/*
 * Forwards each connectivity broadcast to the shared NetworkManager, which rereads the active
 * network and, while enabled, starts a new reachability interval when the status changes.
 */
package io.embrace.android.embracesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * A {@link BroadcastReceiver} to detect changes in network connectivity.
 *
 */
class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        // Connected mobile networks map to WAN and Wi-Fi to WIFI, other connected types leave the
        // status unchanged, and no connection records NONE.
        NetworkManager.getManager().updateNetworkState((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }
}
