package io.embrace.android.embracesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The network manager handles notifications related to network reachability,
 * and records network requests.
 */
class EmbNetworkManager {

    /**
     * Caps the stored requests. Reachability intervals have no such cap.
     */
    private static final int NETWORK_LOG_MAX = 500;

    private enum EmbNetworkStatus {

        /**
         * Device is not able to communicate with the network.
         */
        NOT_REACHABLE,

        /**
         * Device is connected to the network via WiFi.
         */
        WIFI,

        /**
         * Device is connected to the network via a wireless carrier.
         */
        WAN
    }

    private static final EmbNetworkManager manager = new EmbNetworkManager();

    /**
     * Starts as null, so the first update always differs and opens the first interval.
     */
    private EmbNetworkStatus embNetworkStatus;

    private boolean isManagerEnabled = false;

    private List<EmbFilterable> reachabilityIntervals;

    private EmbFixedSizeDeque<EmbFilterable> networkPerformances;

    private BroadcastReceiver broadcastReceiver;

    //  Constructors  -----------------------------------------------------------------------------

    private EmbNetworkManager() {
        reachabilityIntervals = new ArrayList<>();
        networkPerformances = new EmbFixedSizeDeque<>(NETWORK_LOG_MAX);
    }

    static EmbNetworkManager getManager() {
        return manager;
    }

    //  Network operations  -----------------------------------------------------------------------

    /**
     * Log network request information in a format supported by the Embrace
     * servers.
     *
     * @param url           The URL that was fetched
     * @param httpMethod    The HTTP method (also known as HTTP verbs), using request type.
     * @param statusCode    Network status code.
     * @param startTime     The startTime in milliseconds this network operation started
     * @param endTime       The endTime in milliseconds this network operation ended
     * @param bytesSent     Number of bytes uploaded.
     * @param bytesReceived Number of bytes downloaded.
     * @throws InterruptedException If interrupted while adding the request.
     */
    void logNetworkCall(String url, String httpMethod, int statusCode,
                        long startTime, long endTime,
                        long bytesSent, long bytesReceived) throws InterruptedException {

        // Throws InterruptedException if interrupted while adding to the deque.
        networkPerformances.forcePutLast(
                new EmbNetworkPerformance(url, httpMethod, statusCode, startTime, endTime,
                        bytesSent, bytesReceived)
        );
    }

    /* -----------------------------------------------------------------------------
     * ----------------------------- Reachability ----------------------------------
     * ----------------------------------------------------------------------------- */

    /**
     * Update the network reachability status and register it in our reachability interval log.
     */
    private void updateConnectivityWithStatus(EmbNetworkStatus networkStatus) {
        //  If status didn't change, do nothing
        if (embNetworkStatus == networkStatus) {
            // Repeated broadcasts with an unchanged state create no new interval.
            return;
        }

        embNetworkStatus = networkStatus;

        if (!reachabilityIntervals.isEmpty()) {
            // Make sure the previous connection status has been ended
            EmbInterval prevInterval = (EmbInterval) reachabilityIntervals.get(reachabilityIntervals.size() - 1);
            // Ending the previous interval before adding the new one makes consecutive intervals
            // share the switch moment.
            prevInterval.endInterval();
        }

        // Add current connection status and begin updating it.
        EmbInterval currentInterval = new EmbInterval(getNameForNetworkStatus(embNetworkStatus));
        reachabilityIntervals.add(currentInterval);
    }

    /**
     * Handles a change in the reachability of the device on the network by
     * updating the cached network status and individual reachability logs
     *
     * @param status The new reachability status.
     */
    private void handleReachabilityChange(String status) {
        // Goes through the name mapping, so any unrecognised name is recorded as NOT_REACHABLE. A
        // null name would throw NullPointerException from the string switch.
        updateConnectivityWithStatus(getNetworkStatusForName(status));
    }

    List<EmbInterval> getReachabilityIntervalsBetween(long startTime, long endTime) {
        return (List<EmbInterval>) FilterableUtils.filter(reachabilityIntervals, startTime, endTime);
    }

    List<EmbInterval> getReachabilityIntervalsDuringSession(EmbSession session) {
        long startTime = session.getStartTime().getTime();
        // An open session passes 0 as the end time.
        long endTime = session.getEndTime() != null ? session.getEndTime().getTime() : 0L;
        return getReachabilityIntervalsBetween(startTime, endTime);
    }

    List<EmbNetworkPerformance> getRequestsBetween(long startTime, long endTime) {
        // copy list to avoid concurrent mod exceptions
        List<EmbFilterable> perfs = new ArrayList<>(networkPerformances);

        return (List<EmbNetworkPerformance>) FilterableUtils.filter(perfs, startTime, endTime);
    }

    List<EmbNetworkPerformance> getRequestsDuringSession(EmbSession session) {
        long startTime = session.getStartTime().getTime();
        long endTime = session.getEndTime() != null ? session.getEndTime().getTime() : 0L;
        return getRequestsBetween(startTime, endTime);
    }

    /**
     * Convert network status to its equivalent name.
     *
     * @param status The network status value to convert
     * @return The corresponding status name.
     */
    private String getNameForNetworkStatus(EmbNetworkStatus status) {
        switch (status) {
            case NOT_REACHABLE:
                return "none";
            case WIFI:
                return "wifi";
            case WAN:
                return "wan";
        }

        // Reached only if an enum constant has no case above.
        return "";
    }

    /**
     * Get the network status corresponding to the provided name.
     *
     * @param name The status name
     * @return The matching EmbNetworkStatus. If name is not recognized, the
     * default value NOT_REACHABLE is returned.
     */
    private EmbNetworkStatus getNetworkStatusForName(String name) {
        switch (name) {
            case "wifi":
                return EmbNetworkStatus.WIFI;
            case "wan":
                return EmbNetworkStatus.WAN;
            default:
                return EmbNetworkStatus.NOT_REACHABLE;
        }
    }

    private void registerReceiver() {
        // The null check makes repeated registration a no-op, so the receiver is registered at
        // most once.
        if (broadcastReceiver == null) {
            broadcastReceiver = new EmbNetworkChangeBroadcastReceiver();
            IntentFilter iFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            Embrace.getContext().registerReceiver(broadcastReceiver, iFilter);
        }
    }

    private void unregisterReceiver() {
        if (broadcastReceiver != null) {
            Embrace.getContext().unregisterReceiver(broadcastReceiver);
            // Reset so that a later enable registers a new receiver.
            broadcastReceiver = null;
        }
    }

    /* -----------------------------------------------------------------------------
     * ---------------------------- Manager Lifecycle ------------------------------
     * ----------------------------------------------------------------------------- */

    synchronized void enable() {
        if (!isManagerEnabled) {
            // Must be set before updateNetworkState, which does nothing while the manager is
            // disabled.
            isManagerEnabled = true;
            ConnectivityManager connManager = (ConnectivityManager) Embrace.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Records the current state immediately instead of waiting for the first broadcast.
            updateNetworkState(connManager);
            registerReceiver();
        }
    }

    synchronized void disable() {
        if (isManagerEnabled) {
            // Unregistered first, so no broadcast arrives while the logs are being cleared.
            unregisterReceiver();
            networkPerformances.clear();
            reachabilityIntervals .clear();
            // Reset so the first update after re-enabling opens a fresh interval.
            embNetworkStatus = null;
            isManagerEnabled = false;
        }
    }

    /**
     * Synchronized because broadcasts and enable/disable can come from different threads.
     */
    synchronized void updateNetworkState(ConnectivityManager manager) {
        if (isManagerEnabled) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // Called for any connected network, including types that fall into the default
                // case below.
                EmbServer.getInstance().handleNetworkReachable();
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        handleReachabilityChange("wan");
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        handleReachabilityChange("wifi");
                        break;
                    // Other connected types, such as Ethernet, leave the recorded reachability
                    // unchanged.
                    default:
                }
            } else {
                handleReachabilityChange("none");
            }
        }
    }
}
