/*
 * Holds the short string keys that name fields in Embrace API messages, plus the message format
 * version number. Most groups open with a body key for one section (app info "a", device "d",
 * session "s", user "u") and then list the keys for the fields inside it. The class holds only
 * static final values and cannot be instantiated, so there is no state and no call order to
 * respect. Many values repeat across groups, so a key string alone does not identify a field; its
 * meaning depends on the section it appears in.
 */
package io.embrace.android.embracesdk.constants;

/**
 * <p>
 * Keys used in the messages of the Embrace API.
 * </p>
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
public class EmbApiConstants {
    // The string "v" is shared with EmbAppVersionKey, EmbIntervalValueKey and
    // EmbDebugMessageAdditionalInfoKey, so it is only distinct within its own section.
    public static final String EmbMessageFormatVersionKey = "v";
    // Declared as a boxed Integer rather than an int, so it is not a compile-time constant under
    // Java rules and is read at run time, not inlined into classes that use it.
    public static final Integer EmbMessageFormatVersion = 11;

    public static final String EmbAppInfoBodyKey = "a";
    // "bi" is also EmbNetworkPerformanceBytesInKey, so a build UUID and a byte count share this
    // string in different sections.
    public static final String EmbBuildUUIDKey = "bi";
    public static final String EmbAppEnvironmentKey = "e";
    public static final String EmbOsVersionUpdatedKey = "ou";
    public static final String EmbAppVersionKey = "v";
    public static final String EmbAppVersionUpdatedKey = "vu";
    public static final String EmbBundleVersionKey = "bv";
    public static final String EmbSdkVersionAppKey = "sdk";
    public static final String EmbSdkSimpleVersionAppKey = "sdc";

    public static final String EmbCrashReportsBodyKey = "cr";
    // "ce" is reused by EmbDeviceMncKey and EmbSessionEndedCleanlyKey, so all three values must
    // stay in separate sections.
    public static final String EmbCrashReportsCleanExitKey = "ce";

    public static final String EmbCrashExceptionDataKey = "ex";
    // "id" appears again as the event story ID, session ID and user ID keys, and "n" and "m" below
    // also recur in the event and debug groups.
    public static final String EmbCrashExceptionIdKey = "id";
    public static final String EmbCrashExceptionExceptionNameKey = "n";
    public static final String EmbCrashExceptionExceptionMessageKey = "m";

    public static final String EmbStackInfoBodyKey = "sk";
    // "tt" also names the session termination time and the breadcrumb tap target.
    public static final String EmbStackTraceKey = "tt";

    public static final String EmbDeviceInfoBodyKey = "d";
    public static final String EmbDeviceArchitectureKey = "da";
    public static final String EmbDeviceManufacturerKey = "dm";
    public static final String EmbDeviceModelKey = "do";
    public static final String EmbDeviceJailbrokenKey = "jb";
    public static final String EmbDeviceLocaleKey = "lc";
    public static final String EmbDeviceSystemMemoryKey = "ms";
    public static final String EmbDeviceOsTypeKey = "os";
    public static final String EmbDeviceOsVersionKey = "ov";
    public static final String EmbDeviceOsVersionCodeKey = "oc";
    public static final String EmbDeviceScreenResolutionKey = "sr";
    public static final String EmbDeviceTimezoneNameKey = "tz";
    public static final String EmbDeviceUptimeKey = "up";
    public static final String EmbDeviceVendorIdKey = "vi";

    public static final String EmbEventInfoBodyKey = "et";
    public static final String EmbEventDurationKey = "du";
    public static final String EmbEventStoryIdKey = "id";
    public static final String EmbEventNameKey = "n";
    public static final String EmbEventSessionKey = "si";
    // "st" is the most reused value here: app state, interval start, network request start time,
    // session start time and user streaker flag all use it.
    public static final String EmbEventAppStateKey = "st";
    // "t" is shared with EmbSessionTypeKey and EmbBreadcrumbTapTypeKey.
    public static final String EmbEventTypeKey = "t";
    public static final String EmbEventLateThresholdKey = "th";
    public static final String EmbEventScreenshotTakenKey = "sc";
    public static final String EmbEventTimestampKey = "ts";
    public static final String EmbEventNetworkInterfaceKey = "ni";
    // "pr" also names EmbPerformanceSessionProblemRequestsKey in the performance group.
    public static final String EmbEventCustomPropertiesKey = "pr";
    // "li" is also EmbUserInformationLoggedInKey, so a log message ID and a logged-in flag share
    // this string.
    public static final String EmbEventLogMessageIdKey = "li";

    public static final String EmbIntervalEndKey = "en";
    public static final String EmbIntervalStartKey = "st";
    public static final String EmbIntervalValueKey = "v";

    public static final String EmbAppPerformanceBodyKey = "p";
    public static final String EmbPerformanceChargingIntervalsKey = "bc";
    public static final String EmbPerformanceBatteryLevelKey = "bt";
    public static final String EmbPerformanceCPUIntervalsKey = "cp";
    public static final String EmbPerformanceDiskSpaceKey = "ds";
    public static final String EmbDeviceAppDiskUsageKey = "as";
    public static final String EmbDeviceFreeDiskSpaceKey = "fs";

    public static final String EmbPerformanceInactiveIntervalsKey = "ia";
    public static final String EmbPerformanceLowPowerModeIntervalsKey = "lp";
    public static final String EmbPerformanceMemoryUsageKey = "me";

    public static final String EmbMemorySampleMemoryFreeKey = "fr";
    // "ts" is reused as the timestamp key by events, memory samples, breadcrumbs and debug
    // messages.
    public static final String EmbMemorySampleTimestampKey = "ts";
    public static final String EmbMemorySampleMemoryUsedKey = "us";

    public static final String EmbPerformanceNetworkRequestsKey = "nr";
    public static final String EmbPerformanceSessionNetworkInfoKey = "hr";
    public static final String EmbPerformanceSessionProblemRequestsKey = "pr";

    public static final String EmbNetworkPerformanceRequestIdKey = "rid";
    public static final String EmbNetworkPerformanceBytesInKey = "bi";
    public static final String EmbNetworkPerformanceBytesOutKey = "bo";
    public static final String EmbNetworkPerformanceDurationKey = "dur";
    // "rc" is also EmbNetworkInfoRequestsCountKey, so a response code and a request count share
    // this string.
    public static final String EmbNetworkPerformanceResponseCodeKey = "rc";
    public static final String EmbNetworkPerformanceUrlKey = "url";
    public static final String EmbNetworkPerformanceHTTPMethodKey = "x";
    public static final String EmbNetworkPerformanceStartTimeKey = "st";
    // "et" is also the event info body key and the session end time key.
    public static final String EmbNetworkPerformanceEndTimeKey = "et";

    public static final String EmbNetworkInfoRequestsKey = "rq";
    public static final String EmbNetworkInfoRequestsCountKey = "rc";
    public static final String EmbPerformanceSessionStatusCountsKey = "rs";
    public static final String EmbPerformanceSessionRequestTimelineKey = "rd";
    public static final String EmbPerformanceNetInterfaceIntervalsKey = "ns";
    public static final String EmbPerformanceMemoryWarningsKey = "mw";
    public static final String EmbPerformanceBatteryMeasurementsKey = "bm";

    // "tl" is also EmbBreadcrumbTapLocationKey.
    public static final String EmbTelephonyBodyKey = "tl";
    public static final String EmbDeviceCarrierNameKey = "cn";
    public static final String EmbDeviceCarrierCountryKey = "ci";
    public static final String EmbDeviceMccKey = "cc";
    public static final String EmbDeviceMncKey = "ce";

    public static final String EmbSessionInfoBodyKey = "s";
    public static final String EmbSessionEndTimeKey = "et";
    public static final String EmbSessionIdKey = "id";
    public static final String EmbSessionNumberKey = "sn";
    public static final String EmbSessionStartTimeKey = "st";
    public static final String EmbSessionLastHeartbeatTimeKey = "ht";
    public static final String EmbSessionEndedCleanlyKey = "ce";
    public static final String EmbSessionReceivedTerminationKey = "tr";
    public static final String EmbSessionTerminationTimeKey = "tt";
    public static final String EmbSessionPreviousSessionReceivedTerminationKey = "lt";
    public static final String EmbSessionLastStateKey = "ls";
    public static final String EmbSessionColdStartKey = "cs";
    public static final String EmbSessionStoryIdsKey = "ss";
    public static final String EmbSessionInfoLogIdsKey = "il";
    public static final String EmbSessionErrorLogIdsKey = "el";
    public static final String EmbSessionTypeKey = "t";
    public static final String EmbSessionBatteryLevelKey = "ba";

    public static final String EmbBreadcrumbsBodyKey = "br";
    public static final String EmbViewBreadcrumbsKey = "vb";
    public static final String EmbTapBreadcrumbsKey = "tb";
    public static final String EmbBreadcrumbTimestampKey = "ts";
    public static final String EmbBreadcrumbViewNameKey = "vn";
    public static final String EmbBreadcrumbTapLocationKey = "tl";
    public static final String EmbBreadcrumbTapTargetKey = "tt";
    public static final String EmbBreadcrumbTapTypeKey = "t";

    public static final String EmbUserInfoBodyKey = "u";
    public static final String EmbUserInformationIdKey = "id";
    public static final String EmbUserInformationEmailKey = "em";
    public static final String EmbUserInformationPersonasKey = "per";
    public static final String EmbUserInformationUsernameKey = "un";
    public static final String EmbUserInformationFirstDayKey = "fd";
    public static final String EmbUserInformationLoggedInKey = "li";
    public static final String EmbUserInformationPayerKey = "p";
    public static final String EmbUserInformationPowerUserKey = "pu";
    // "rd" is also EmbPerformanceSessionRequestTimelineKey in the performance group.
    public static final String EmbUserInformationRedeemerKey = "rd";
    public static final String EmbUserInformationSellerKey = "sl";
    public static final String EmbUserInformationStreakerKey = "st";
    public static final String EmbUserInformationLightWalletKey = "lw";
    public static final String EmbUserInformationHeavyWalletKey = "hw";

    public static final String EmbDebugMessageInfoKey = "db";
    public static final String EmbDebugMessageNameKey = "m";
    public static final String EmbDebugMessageTypeKey = "sv";
    public static final String EmbDebugMessageTimestampKey = "ts";
    public static final String EmbDebugMessageExceptionKey = "ex";
    public static final String EmbDebugMessageAdditionalInfoKey = "v";

    // The private constructor blocks instantiation, so members are reached only through the class
    // name.
    private EmbApiConstants() {
    }
}
