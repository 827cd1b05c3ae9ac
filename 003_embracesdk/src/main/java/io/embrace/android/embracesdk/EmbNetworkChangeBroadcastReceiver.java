package io.embrace.android.embracesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * This BroadcastReceiver should be unregistered when the manager is not enabled.
 */
class EmbNetworkChangeBroadcastReceiver extends BroadcastReceiver {

    /**
     * Forwards every connectivity broadcast. updateNetworkState ignores it while the manager is
     * disabled.
     */
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        EmbNetworkManager.getManager().updateNetworkState(manager);
    }

}
