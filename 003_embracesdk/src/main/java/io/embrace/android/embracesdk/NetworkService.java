package io.embrace.android.embracesdk;

import java.io.Closeable;
import java.util.List;

/**
 * Service responsible for capturing Network connectivity state and Network API request info
 */
interface NetworkService extends Closeable {
    /**
     * Returns a list of time intervals representing the network connectivity state between the start and end time.
     */
    List<Interval> getNetworkInterfaceIntervals(long startTime, long endTime);

    /**
     * Returns a list of network calls that occurred between the start and end time.
     */
    List<NetworkCall> getNetworkCalls(long startTime, long endTime);

    /**
     * Returns a network session for the set that includes network calls and error aggregations for all network calls.
     */
    NetworkSession getNetworkSession(long startTime, long endTime);

    /**
     * Log a network success call.
     */
    void logNetworkCall(String url, String httpMethod, Integer statusCode, long startTime,
                        long endTime, Long bytesSent, Long bytesReceived);

    /**
     * Log a network failed call.
     */
    void logNetworkError(String url, String httpMethod, long startTime, long endTime,
                         String errorType, String errorMessage);
}
