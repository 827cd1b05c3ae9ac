package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;
import io.embrace.android.embracesdk.network.NetworkCaptureData;
import io.embrace.android.embracesdk.network.http.HttpMethod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages collection of network-related data.
 *
 */
class NetworkManager {

    private static final int NETWORK_LOG_MAX = 500;
    private static final NetworkManager manager = new NetworkManager();

    /**
     * Gets the static instance of NetworkManager.
     *
     * @return The NetworkManager instance
     */
    static NetworkManager getManager() {
        return manager;
    }

    /**
     * The available network reachability states.
     */
    private enum NetworkStatus {
        NOT_REACHABLE,
        WIFI,
        WAN
    }

    /**
     * Null until the first update and again after disable, so the next update always opens a new
     * interval.
     */
    private NetworkStatus networkStatus;
    private boolean isManagerEnabled = false;
    /**
     * Holds only IntervalMeasurement instances, contiguous in time. At most the last one is still
     * open.
     */
    private List<IInterval> reachabilityIntervals = new ArrayList<>();
    private FixedSizeDeque<IInterval> networkPerformances = new FixedSizeDeque<>(NETWORK_LOG_MAX);
    private BroadcastReceiver broadcastReceiver;

    private NetworkManager() {}

    /**
     * Logs a succesful network request.
     *
     * @param url The base url of the network call
     * @param httpMethod The HTTP method of the network call (e.g. GET/POST)
     * @param statusCode The HTTP response status code of the network call
     * @param startTime The request start epoch time
     * @param endTime The req end epoch time
     * @param bytesSent Size of request in bytes
     * @param bytesReceived Size of response in bytes
     *
     * @throws InterruptedException If error occurs in recording the data
     */
    void logNetworkCall(String url, HttpMethod httpMethod, Integer statusCode, long startTime, long endTime,
                        Long bytesSent, Long bytesReceived, String traceId, NetworkCaptureData networkCaptureData) throws InterruptedException {
        // Calls that fail validateNetworkCall are dropped; it logs why.
        if (NetworkCall.validateNetworkCall(url, httpMethod, statusCode, startTime, endTime)) {
            networkPerformances.forcePutLast(
                    new NetworkCall(url, httpMethod.name(), statusCode, startTime, endTime, bytesSent, bytesReceived, traceId, networkCaptureData));
        }
    }

    /**
     * Logs a failed network request.
     *
     * @param url The base url of the network call
     * @param httpMethod The HTTP method of the network call (e.g. GET/POST)
     * @param startTime The request start epoch time
     * @param endTime The req end epoch time
     * @param errorType The type of error (e.g. UnknownHost)
     * @param errorMessage The error message
     *
     * @throws InterruptedException If error occurs in recording the data
     */
    void logNetworkError(String url, HttpMethod httpMethod, long startTime, long endTime,
                         String errorType, String errorMessage, String traceId, NetworkCaptureData networkCaptureData) throws InterruptedException {
        // Failed requests have no status code, so null is validated in its place.
        if (NetworkCall.validateNetworkCall(url, httpMethod, null, startTime, endTime)) {
            networkPerformances.forcePutLast(new NetworkCall(url, httpMethod.name(), startTime, endTime, errorType, errorMessage, traceId, networkCaptureData));
        }
    }

    /**
     * Implements new network connnectivity state.
     *
     * @param networkStatus The new connectivity state
     */
    private void updateConnectivityWithStatus(NetworkStatus networkStatus) {
        // A repeated status, such as several broadcasts for the same wifi network, must not close
        // and reopen the current interval.
        if (this.networkStatus == networkStatus) {
            return;
        }

        this.networkStatus = networkStatus;

        // Closing the previous interval before adding the new one keeps exactly one interval open.
        if (!reachabilityIntervals.isEmpty()) {
            IntervalMeasurement interval = (IntervalMeasurement) reachabilityIntervals.get(reachabilityIntervals.size() - 1);
            interval.endInterval();
        }

        IntervalMeasurement interval = new IntervalMeasurement(getNameForNetworkStatus(networkStatus));
        reachabilityIntervals.add(interval);
    }

    /**
     * Handles change in network state reported by platform.
     *
     * @param reachability Current reachability as string value
     */
    private void handleReachabilityChange(String reachability) {
        updateConnectivityWithStatus(getNetworkStatusForName(reachability));
    }

    /**
     * Retrieves a list of {@link IntervalMeasurement} instances corresponding to periods
     * of network connectivity within the given time interval.
     *
     * @param startTime The beginning of the time interval
     * @param endTime The end of the time interval
     * @return List of {@link IntervalMeasurement} instances corresponding to network connectivity changes
     */
    synchronized List<IntervalMeasurement> getReachabilityIntervalsBetween(long startTime, long endTime) {
        return (List<IntervalMeasurement>) FilterableUtils.filter(reachabilityIntervals, startTime, endTime);
    }

    /**
     * Retrieves a list of {@link IntervalMeasurement} instances corresponding to the periods
     * of network connectivity that occured during the given session.
     *
     * @param session The session to query for reachability information
     * @return List of {@link IntervalMeasurement} instances corresponding to network connectivity changes
     */
    List<IntervalMeasurement> getReachabilityIntervalsDuringSession(Session session) {
        // Sessions are bounded by their last known time rather than by an end time.
        return getReachabilityIntervalsBetween(session.getStartTime().getTime(), session.getLastKnownTime());
    }

    /**
     * Retrieves a list of {@link NetworkCall} instances within the given time interval.
     *
     * @param startTime The beginning of the time interval
     * @param endTime The end of the time interval
     * @return List of {@link NetworkCall} instances
     */
    List<NetworkCall> getRequestsBetween(long startTime, long endTime) {
        // Filters a copy of the deque rather than the live one that the logging calls append to.
        return (List<NetworkCall>) FilterableUtils.filter(new ArrayList<>(networkPerformances), startTime, endTime);
    }

    /**
     * Retrieves a list of {@link NetworkCall} instances corresponding to network calls
     * made during the given {@link Session}.
     *
     * @param session The session for which network calls should be returned
     * @return List of {@link NetworkCall} instances
     */
    List<NetworkCall> getRequestsDuringSession(Session session) {
        return getRequestsBetween(session.getStartTime().getTime(), session.getLastKnownTime());
    }

    /**
     * Returns the string value of the passed in {@link NetworkStatus}.
     *
     * @param networkStatus The {@link NetworkStatus} for which the name should be returned
     * @return The name of the network status
     */
    private String getNameForNetworkStatus(NetworkStatus networkStatus) {
        switch (networkStatus) {
            case NOT_REACHABLE:
                return EmbracePrivateConstants.NETWORK_NONE;
            case WIFI:
                return EmbracePrivateConstants.NETWORK_WIFI;
            case WAN:
                return EmbracePrivateConstants.NETWORK_WAN;
            default:
                // Unreachable for the current three statuses.
                return "";
        }
    }

    /**
     * Returns the {@link NetworkStatus} for a given network state as string.
     *
     * @param name The network status name as string value
     * @return The {@link NetworkStatus} instance for the corresponding name
     */
    private NetworkStatus getNetworkStatusForName(String name) {
        // A null name would throw NullPointerException from the string switch. Every caller here
        // passes a literal.
        switch (name) {
            case EmbracePrivateConstants.NETWORK_WIFI:
                return NetworkStatus.WIFI;
            case EmbracePrivateConstants.NETWORK_WAN:
                return NetworkStatus.WAN;
            default:
                // Any name other than "wifi" or "wan", including "none", maps to NOT_REACHABLE.
                return NetworkStatus.NOT_REACHABLE;
        }
    }

    private void registerReceiver() {
        // Prevents a second receiver from being registered on a repeated enable.
        if (broadcastReceiver == null) {
            broadcastReceiver = new NetworkChangeBroadcastReceiver();
            IntentFilter iFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            Embrace.getContext().registerReceiver(broadcastReceiver, iFilter);
        }
    }

    private void unregisterReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException. The
        // null check and reset keep repeated calls harmless.
        if (broadcastReceiver != null) {
            Embrace.getContext().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * Enables recording of Network data.
     */
    synchronized void enable() {
        if (!isManagerEnabled) {
            // Set before updateNetworkState, which ignores calls while disabled, so the current
            // state is recorded at once.
            isManagerEnabled = true;
            updateNetworkState((ConnectivityManager) Embrace.getContext().getSystemService(Context.CONNECTIVITY_SERVICE));
            registerReceiver();
        }
    }

    /**
     * Disables recording of Network data.
     */
    synchronized void disable() {
        if (isManagerEnabled) {
            unregisterReceiver();
            networkPerformances.clear();
            reachabilityIntervals.clear();
            // Reset so the first update after re-enabling opens a fresh interval, even if the
            // network has not changed.
            networkStatus = null;
            isManagerEnabled = false;
        }
    }

    /**
     * Updates the current network status of the application.
     *
     * @param connectivityManager Connectivity manager used to get network status
     */
    synchronized void updateNetworkState(ConnectivityManager connectivityManager) {
        // Serves both the receiver and enable. Calls made while disabled do nothing.
        if (isManagerEnabled) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                // A connected network of any type notifies the server, but only mobile and wifi
                // change the recorded status. Other types, such as ethernet, leave the current
                // interval open.
                EmbraceServer.getInstance().handleNetworkReachable();
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        handleReachabilityChange(EmbracePrivateConstants.NETWORK_WAN);
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        handleReachabilityChange(EmbracePrivateConstants.NETWORK_WIFI);
                        break;
                }
            } else {
                handleReachabilityChange(EmbracePrivateConstants.NETWORK_NONE);
            }
        }
    }
}
