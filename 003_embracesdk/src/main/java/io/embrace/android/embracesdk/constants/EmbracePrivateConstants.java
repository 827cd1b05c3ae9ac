/*
 * Collects fixed values used across the SDK: configuration field names, default thresholds and
 * intervals, breadcrumb sizes, singleton and header names, content types and environment labels.
 * The units differ from field to field and are given only by the name suffix or by the comment
 * above each field, so check both before mixing values in arithmetic.
 */
package io.embrace.android.embracesdk.constants;

/**
 * A constants file for Embrace private constants
 */
public class EmbracePrivateConstants {
    /**
     * Private constants
     */
    public static final String HOST_APPLICATION_ID = "hostAppId";
    public static final String EVENT_INTERNAL_NAME_DELIMITER = "#";
    public static final String CONFIG_EVENT_LIMITS_INFO_KEY = "event_limits";
    public static final String CONFIG_LIMITS_DEFAULT_KEY = "_default";
    public static final String CONFIG_SCREENSHOTS_ENABLED_KEY = "screenshots_enabled";
    public static final String CONFIG_PERSONAS_KEY = "personas";
    public static final String CONFIG_THRESHOLD_KEY = "threshold";
    public static final String CONFIG_OFFSET_KEY = "offset";
    public static final String CONFIG_DISABLED_MESSAGE_TYPES = "disabled_message_types";
    public static final String CONFIG_DISABLED_EVENT_AND_LOG_PATTERNS = "disabled_event_and_log_patterns";
    public static final String CONFIG_DISABLED_URL_PATTERNS = "disabled_url_patterns";
    public static final String CONFIG_DISABLED_SCREENSHOT_PATTERNS = "disabled_screenshot_patterns";
    /**
     * 5000L ms is 5 seconds, held as a long, while the slow-request threshold below is an int of
     * 500 ms.
     */
    public static final long DEFAULT_EVENT_LATE_THRESHOLD_IN_MILLISECONDS = 5000L;
    public static final int DEFAULT_SLOW_REQUEST_THRESHOLD_IN_MILLISECONDS = 500;
    public static final float CPU_PROFILING_CRITICAL_THRESHOLD = 0.7f;
    /**
     * Given in seconds, unlike the millisecond thresholds above it.
     */
    public static final int MEMORY_PROFILING_SAMPLE_INTERVAL_IN_SECONDS = 2;

    /**
     * The time interval, in seconds, used to reschedule a message
     * to retry sending.
     */
    public static final int MESSAGE_RETRY_INTERVAL_IN_SECONDS = 500;

    /**
     * Number of seconds in a day
     */
    public static final int ONE_DAY_TIME_INTERVAL_IN_SECONDS = 86400;

    /**
     * Duration, in millis, used to mark an Interval as 'critical'.
     */
    public static final long CRITICAL_INTERVAL_DURATION = 50L;

    /**
     * Breadcrumb defaults
     */
    public static final int BREADCRUMB_TAP_SIZE = 20;
    /**
     * Taps, views and custom breadcrumbs each have their own size: 20, 5 and 40.
     */
    public static final int BREADCRUMB_VIEW_SIZE = 5;
    public static final int CUSTOM_BREADCRUMB_SIZE = 40;

    /**
     * Singleton keys
     */
    public static final String BREADCRUMB_MANAGER_SINGLETON_KEY = "breadcrumb_manager";
    public static final String APPLICATION_STATE_MANAGER_SINGLETON_KEY = "application_state_manager";

    /**
     * CPU Profiling values
     */
    public static final String PROCESS_FILENAME = "/proc/";
    /**
     * Meant to follow PROCESS_FILENAME, whose trailing slash lets the two be joined without adding
     * a separator.
     */
    public static final String STATS_FILENAME = "stat";

    /**
     * Application state values
     */
    public static final String APPLICATION_STATE_ACTIVE = "active";
    public static final String APPLICATION_STATE_BACKGROUND = "background";

    /**
     * Network Status Values
     */
    public static final String NETWORK_NONE = "none";
    public static final String NETWORK_WIFI = "wifi";
    public static final String NETWORK_WAN = "wan";

    /**
     * Miscellaneous
     */
    public static final int USERNAME_MAXIMUM_ALLOWED_LENGTH = 64;

    /**
     * Event Name Constants
     */
    public static final String EVENT_CRASH_NAME = "_crash_report";

    /**
     * Internal header names
     */
    public static final String STORY_ID_HEADER = "story_id_header";
    public static final String LOG_ID_HEADER = "log_id_header";
    public static final String INTERNAL_CONTENT_TYPE_HEADER = "internal_content_type";

    /**
     * Content Type Assignments
     */
    public static final String JSON_CONTENT_TYPE = "application/json";
    /**
     * Standard MIME type strings, compared exactly as written.
     */
    public static final String OCTET_STREAM_CONTENT_TYPE = "application/octet-stream";

    /**
     * Maximum URL length
     */
    public static final int MAX_URL_LENGTH = 2000;
    public static final String STARTUP_EVENT_NAME = "_startup";
    /**
     * 1 * 60 * 60 * 1000 is 3,600,000, computed in int and then widened to long; the product stays
     * well below the int limit of 2,147,483,647, so nothing overflows.
     */
    public static final long CONFIG_RETRY_INTERVAL_IN_MILLIS = 1 * 60 * 60 * 1000; // 1 hour
    /**
     * Same 64 as USERNAME_MAXIMUM_ALLOWED_LENGTH, but a separate constant, so the two limits can
     * change independently.
     */
    public static final int BREADCRUMB_MESSAGE_MAX_LENGTH = 64;

    /**
     * String representations of the app environment values.
     */
    public static final String APP_ENVIRONMENT_DEV_VALUE = "dev";
    /**
     * Compared as exact lowercase strings, so "Prod" or "PROD" would not match.
     */
    public static final String APP_ENVIRONMENT_PROD_VALUE = "prod";
}
