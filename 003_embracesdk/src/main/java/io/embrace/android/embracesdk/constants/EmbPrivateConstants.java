/*
 * Collects values internal to the SDK: configuration key names, time thresholds and limits, HTTP
 * header names, path fragments, state and network label strings, sizes, and content types. All
 * members are public static final, so reading them has no side effects and needs no call order.
 * Units differ between members and are carried only by their names: some are in milliseconds and
 * some in seconds.
 */
package io.embrace.android.embracesdk.constants;

/**
 * Constants private to the Embrace SDK.
 */

@SuppressWarnings("UnusedDeclaration")
public class EmbPrivateConstants {
    public static final String EmbEventInternalNameDelimiter = "#";
    public static final String EmbConfigEventLimitsInfoKey = "event_limits";
    public static final String EmbConfigLimitsDefaultKey = "_default";

    public static final String EmbConfigSlowRequestThresholdKey = "request_latency";
    public static final String EmbConfigScreenshotsEnabledKey = "screenshots_enabled";
    public static final String EmbConfigPersonasKey = "personas";
    public static final String EmbConfigThresholdKey = "threshold";
    public static final String EmbConfigOffsetKey = "offset";

    /**
     * The 5000 ms default lies inside the 100 to 120000 ms range given by the next two bounds;
     * 120000 ms is two minutes. The default is a long while the bounds are ints, so comparisons
     * widen the bounds to long.
     */
    public static final long EmbDefaultEventLateThresholdInMilliseconds = 5000L;
    public static final int EmbMinimumEventLateThresholdInMilliseconds = 100;
    public static final int EmbMaximumEventLateThresholdInMilliseconds = 120000;
    /**
     * 500 ms, half a second.
     */
    public static final int EmbDefaultSlowRequestThresholdInMilliseconds = 500;
    public static final String EmbMessageTypeNetworkPerformance = "npe";

    public static final String EmbDeviceCydiaJailbrokenKey = "cydia";

    public static final String EmbNetworkRequestStartTimeHeader = "x-emb-st";
    public static final String EmbNetworkRequestIdHeader = "x-emb-id";

    public static final String EmbNetworkPerformanceMeasurementNotification = "emb.networkperformance";
    public static final String EmbNetworkPerformanceUserInfoKey = "EMBNetworkPerformance";

    /**
     * A float, so 0.9f is not exactly equal to the double 0.9; compare it against float values.
     */
    public static final float EmbCpuProfilingCriticalThreshold = 0.9f;

    public static final int EmbMemoryProfilingSampleIntervalInSeconds = 2;

    /**
     * In seconds, not milliseconds: 500 s is 8 minutes 20 seconds.
     */
    public static final int EmbMessageRetryIntervalInSeconds = 500;
    /**
     * 24 × 60 × 60 = 86400 seconds.
     */
    public static final int EmbOneDayTimeIntervalInSeconds = 86400;

    /**
     * Tap breadcrumbs get the size 20 and view breadcrumbs the size 5.
     */
    public static final int EmbBreadcrumbTapSize = 20;
    public static final int EmbBreadcrumbViewSize = 5;

    public static final String EmbBreadcrumbManagerSingletonKey = "breadcrumb_manager";
    public static final String EmbApplicationStateManagerSingletonKey = "application_state_manager";

    public static final long EmbCriticalIntervalDuration = 50L;

    /**
     * Ends with a separator, so a name appended to it needs no leading slash.
     */
    public static final String EmbProcessFilename = "/proc/";
    public static final String EmbStatsFilename = "stat";
    public static final String EmbApplicationStateActive = "active";
    public static final String EmbApplicationStateInactive = "inactive";
    public static final String EmbNetworkNone = "none";
    public static final String EmbNetworkWifi = "wifi";
    public static final String EmbNetworkWan = "wan";

    public static final int EmbUsernameMaximumAllowedLength = 64;
    /**
     * Its unit is not stated in the name, unlike the threshold constants above.
     */
    public static final int EmbAppStateCheckDelay = 500;

    public static final String EmbEventCrashName = "_crash_report";

    public static final String EmbStoryIdHeader = "story_id_header";
    public static final String EmbLogIdHeader = "log_id_header";

    public static final String EmbInternalContentTypeHeader = "internal_content_type";
    public static final String EmbJsonContentType = "application/json";
    public static final String EmbOctetStreamContentType = "application/octet-stream";

    public static final int EmbMaxUrlLength = 2000;

    public static final String HOST_APPLICATION_ID = "hostAppId";
}
