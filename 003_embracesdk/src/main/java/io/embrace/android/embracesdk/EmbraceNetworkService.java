/*
 * Records Android connectivity changes and caller-reported network calls, then answers queries
 * over time windows. The constructor registers this object for connectivity broadcasts. On each
 * broadcast, onReceive turns the active network into a status, and saveStatus stores it under the
 * current time. The logging methods turn call details into NetworkCall objects and keep the valid
 * ones under their start time. getNetworkSession builds on getNetworkCalls to flag problem calls
 * and to group calls by method and stripped URL. close undoes the registration made in the
 * constructor.
 */
package io.embrace.android.embracesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.fernandocejas.arrow.checks.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import java9.util.Maps;

/**
 * This class tracks network connectivity changes and network calls.
 */
class EmbraceNetworkService extends BroadcastReceiver implements NetworkService {

    /**
     * In getNetworkSession, a call whose end time minus start time reaches this value counts as a
     * problem call, even if it succeeded.
     */
    private static final int SLOW_REQUEST_THRESHOLD = 500;

    private final ConnectionClassService connectionClassService;

    /**
     * A TreeMap is not thread-safe, so every read and write of this map happens inside
     * synchronized (this).
     */
    private final NavigableMap<Long, NetworkStatus> networkReachable;
    /**
     * This concurrent sorted map lets the logging methods and readers run without a lock. Keys are
     * call start times.
     */
    private final NavigableMap<Long, NetworkCall> networkCalls;
    private final Context context;
    private final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private final ConnectivityManager connectivityManager;

    public EmbraceNetworkService(Context context,
                                 ConnectionClassService connectionClassService) {
        this.context = Preconditions.checkNotNull(context, "context must not be null");
        this.connectionClassService = Preconditions.checkNotNull(connectionClassService,
                "connectionClassService must not be null");
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        this.networkReachable = new TreeMap<>();
        this.networkCalls = new ConcurrentSkipListMap<>();
        // A failed registration is only logged. In that case no statuses are stored, and
        // getNetworkInterfaceIntervals returns an empty list.
        try {
            this.context.registerReceiver(this, intentFilter);
        } catch (Exception e) {
            EmbraceLogger.logError("Failed to register EmbraceNetworkService broadcast receiver. " +
                    "Connectivity status will be unavailable.", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // A connected network that is neither Wi-Fi nor mobile saves nothing, so the
            // previously stored status stays in effect.
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    saveStatus(NetworkStatus.WIFI);
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    saveStatus(NetworkStatus.WAN);
                }
            } else {
                saveStatus(NetworkStatus.NOT_REACHABLE);
            }
        } catch (Exception e) {
            EmbraceLogger.logError("Failed to handle CONNECTIVITY_ACTION broadcast", e);
        }
    }

    /**
     * Fetch all network connectivity info logged between a start time and end time. Returns
     * time intervals representing the network connectivity state recorded during the period
     */
    @Override
    public List<Interval> getNetworkInterfaceIntervals(long startTime, long endTime) {
        List<Interval> intervals;

        synchronized (this) {
            intervals = new ArrayList<>();
            // The start key is included and the end key is excluded. A status stored before
            // startTime that is still in effect does not appear, so the first interval starts at
            // the first change inside the window.
            SortedMap<Long, NetworkStatus> map = this.networkReachable.subMap(startTime, endTime);

            for (Map.Entry<Long, NetworkStatus> entry : map.entrySet()) {
                NetworkStatus status = entry.getValue();

                // Periods with no connection produce no interval, so they show up as gaps in the
                // result.
                if (!status.equals(NetworkStatus.NOT_REACHABLE)) {
                    long start = entry.getKey();
                    // The next key comes from the whole map, not the subMap, so the last interval
                    // can end after endTime. The newest status has no later key and lasts until
                    // endTime.
                    Long end = this.networkReachable.higherKey(start);
                    intervals.add(new Interval(start, end == null ? endTime : end, entry
                            .getValue()
                            .getName()));
                }
            }
        }
        return intervals;
    }

    /**
     * Fetch all network calls recorded between a start time and end time.
     */
    @Override
    public List<NetworkCall> getNetworkCalls(long startTime, long endTime) {
        // The values are copied into a new list. Callers get a list they can change, not a view of
        // the map.
        return new ArrayList<>(networkCalls.subMap(startTime, endTime).values());
    }

    /**
     * Get a network session detailing which networking connections were being used
     * for what endpoints from a particular time.
     */
    @Override
    public NetworkSession getNetworkSession(long startTime, long endTime) {
        Map<String, NetworkTimeline> timelineMap = new HashMap<>();
        Map<String, List<NetworkTimeline.NetworkRequest>> map = new HashMap<>();
        List<NetworkCall> problemCalls = new ArrayList<>();

        List<NetworkCall> networkCalls = getNetworkCalls(startTime, endTime);

        for (NetworkCall c : networkCalls) {
            String method = c.getHttpMethod();
            String url = stripUrl(c.getUrl());
            Integer statusCode = c.getStatusCode();

            // The checks are joined with ||. For example, a 200 response whose end minus start is
            // 600 is still flagged, because 600 ≥ 500.
            if (c.isDidClientError()
                    || c.getStatusCode() >= 300
                    || (c.getEndTime() - c.getStartTime()) >= SLOW_REQUEST_THRESHOLD) {
                problemCalls.add(c);
            }

            // A call with no method, URL or status code is left out of the timelines, but it may
            // still have been flagged as a problem call above.
            if (!TextUtils.isEmpty(method) && !TextUtils.isEmpty(url) && statusCode != null) {
                String methodUrl = String.format("%s_%s", method, url);
                Maps.putIfAbsent(map, methodUrl, new ArrayList<NetworkTimeline.NetworkRequest>());
                map.get(methodUrl)
                   .add(new NetworkTimeline.NetworkRequest(c.getStatusCode(), c.getStartTime(), c.getDuration()));
            }
        }

        for (Map.Entry<String, List<NetworkTimeline.NetworkRequest>> entry : map.entrySet()) {
            timelineMap.put(entry.getKey(), new NetworkTimeline(entry.getValue(), entry.getValue().size()));
        }

        return new NetworkSession(timelineMap, problemCalls);
    }

    /**
     * Log a network call manually
     */
    @Override
    public void logNetworkCall(String url, String httpMethod, Integer statusCode, long startTime,
                               long endTime, Long bytesSent, Long bytesReceived) {
        // Negative spans are clamped to zero. For example, start 150 and end 100 give a duration
        // of 0.
        long duration = Math.max((endTime - startTime), 0);
        NetworkCall call = NetworkCall.newBuilder()
            .withUrl(url)
            .withHttpMethod(httpMethod)
            .withStatusCode(statusCode)
            .withStartTime(startTime)
            .withDuration(duration)
            .withEndTime(endTime)
            .withBytesSent(bytesSent)
            .withBytesReceived(bytesReceived)
            .build();

        if (call.isValidNetworkCall()) {
            // A later call with the same start time replaces the earlier one.
            networkCalls.put(startTime, call);
            // Only calls logged here feed bandwidth estimation. Failed calls logged by
            // logNetworkError do not.
            connectionClassService.logBandwidth(bytesReceived, duration);
        }
    }

    /**
     * Log a network failure call manually
     */
    @Override
    public void logNetworkError(String url, String httpMethod, long startTime, long endTime,
                                String errorType, String errorMessage) {
        NetworkCall call = NetworkCall.newBuilder()
            .withUrl(url)
            .withHttpMethod(httpMethod)
            .withStartTime(startTime)
            .withEndTime(endTime)
            .withDuration(Math.max((endTime - startTime), 0))
            .withErrorType(errorType)
            .withErrorMessage(errorMessage)
            .withDidClientError(true)
            .build();

        if (call.isValidNetworkCall()) {
            networkCalls.put(startTime, call);
        }
    }

    private void saveStatus(NetworkStatus networkStatus) {
        synchronized (this) {
            // A status is stored only when it differs from the latest one. For example, WIFI,
            // WIFI, WAN keeps two entries, and each interval ends at the next real change.
            if (networkReachable.isEmpty() || !networkReachable.lastEntry().getValue().equals(networkStatus)) {
                networkReachable.put(System.currentTimeMillis(), networkStatus);
            }
        }
    }

    @Override
    public void close() {
        // This must pair with the registration in the constructor.
        context.unregisterReceiver(this);
    }

    /**
     * Types of networks
     */
    private enum NetworkStatus {
        /**
         * These names become the labels of the intervals returned by getNetworkInterfaceIntervals.
         */
        NOT_REACHABLE("none"),
        WIFI("wifi"),
        WAN("wan");

        private String name;

        NetworkStatus(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }
    }

    /**
     * Strip the query string and fragment that follow the last / of a URL
     */
    private static String stripUrl(String rawUrl) {
        if (rawUrl == null) {
            return null;
        }
        // Only text after the last '/' is searched, so a '?' or '#' before that slash is kept.
        int path = rawUrl.lastIndexOf('/');
        String strippedURL = path < 0 ? rawUrl : rawUrl.substring(path);
        int q = strippedURL.indexOf('?');
        int h = strippedURL.indexOf('#');
        // A missing marker counts as Integer.MAX_VALUE, so the earlier of '?' and '#' wins. When
        // neither is present, the whole URL is kept.
        int qh = Math.min(q < 0 ? Integer.MAX_VALUE : q, h < 0 ? Integer.MAX_VALUE : h);

        return rawUrl.substring(0, (path < 0 ? 0 : path) + Math.min(strippedURL.length(), qh));
    }
}
