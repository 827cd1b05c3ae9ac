/*
 * Persists SDK and user state in Android shared preferences through SharedPreferencesUtils, each
 * accessor resolving the context from Embrace.getContext() at call time. A single instance, built
 * at class initialisation, also derives a device identifier once from the Android ID. The update
 * methods write the current app version, OS version and first install time, and the comparison
 * methods read them back. So isAppUpdated and osUpdated must run before updateAppInfo and
 * updateDeviceInfo in a launch, or they compare the current value with itself. The startup status
 * key brackets each launch so the next one can tell whether startup finished.
 */
package io.embrace.android.embracesdk;

import android.content.Context;
import android.provider.Settings;

import io.embrace.android.embracesdk.helpers.SharedPreferencesUtils;
import io.embrace.android.embracesdk.helpers.Uuid;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Set;

class EmbraceSharedPreferences {
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, the window isFirstDay uses.
     */
    static final long DAY_IN_MS = 1000L * 60 * 60 * 24;

    // Last app version.
    static final String PREVIOUS_APP_VERSION_KEY = "io.embrace.lastappversion";
    // Last Android version.
    static final String PREVIOUS_OS_VERSION_KEY = "io.embrace.lastosversion";
    // Time of app installation.
    static final String INSTALL_DATE_KEY = "io.embrace.installtimestamp";

    private static final String USER_IDENTIFIER_KEY = "io.embrace.userid";
    private static final String USER_EMAIL_ADDRESS_KEY = "io.embrace.useremail";
    private static final String USER_USERNAME_KEY = "io.embrace.username";
    private static final String USER_IS_PAYER_KEY = "io.embrace.userispayer";
    private static final String USER_PERSONAS_KEY = "io.embrace.userpersonas";
    private static final String CUSTOM_PERSONAS_KEY = "io.embrace.custompersonas";
    private static final String LAST_USER_MESSAGE_FAILED_KEY = "io.embrace.userupdatefailed";
    private static final String DEVICE_IDENTIFIER_KEY = "io.embrace.deviceid";
    private static final String SDK_DISABLED_KEY = "io.embrace.disabled";
    private static final String SDK_STARTUP_STATUS_KEY = "io.embrace.sdkstartup";
    /**
     * Status value written by recordStartupBegun; it is left in place if recordStartupCompleted is
     * never reached.
     */
    private static final String SDK_STARTUP_IN_PROGRESS = "startup_entered";
    private static final String SDK_CONFIG_FETCHED_TIMESTAMP = "io.embrace.sdkfetchedtimestamp";
    private static final String SDK_STARTUP_COMPLETED = "startup_completed";

    /**
     * Built eagerly when the class loads, so the constructor reads the context at that moment.
     */
    private static final EmbraceSharedPreferences singleton = new EmbraceSharedPreferences();

    /**
     * Computed only in the constructor; it stays null if the context or the Android ID was null
     * then.
     */
    private String deviceId;

    private EmbraceSharedPreferences() {
        Context context = Embrace.getContext();
        if (context != null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // If MD5 is unavailable, md stays null and the raw Android ID is used in its place.
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ignored) {
            }

            if (md != null && androidId != null) {
                md.update(androidId.getBytes(), 0, androidId.length());
                // Signum 1 makes the digest a positive number, and toString(16) drops leading
                // zeros, so a digest starting with byte 0x0a yields a string starting with "a".
                String digest = new BigInteger(1, md.digest()).toString(16);
                deviceId = Uuid.getEmbUuid(digest);
            } else if (androidId != null) {
                deviceId = Uuid.getEmbUuid(androidId);
            }
        }
    }

    static EmbraceSharedPreferences getInstance() {
        return singleton;
    }

    String getDeviceId() {
        return deviceId;
    }

    boolean isUserPayer() {
        return SharedPreferencesUtils.getBooleanPreference(Embrace.getContext(),
                USER_IS_PAYER_KEY, false);
    }

    String userIdentifier() {
        return SharedPreferencesUtils.getStringPreference(Embrace.getContext(),
                USER_IDENTIFIER_KEY);
    }

    String userEmailAddress() {
        return SharedPreferencesUtils.getStringPreference(Embrace.getContext(),
                USER_EMAIL_ADDRESS_KEY);
    }

    /**
     * Passes null as the default, so this returns null when no personas have been stored.
     */
    Set<String> userPersonas() {
        return SharedPreferencesUtils.getArrayPreference(Embrace.getContext(),
                USER_PERSONAS_KEY, null);
    }

    Set<String> customPersonas() {
        return SharedPreferencesUtils.getArrayPreference(Embrace.getContext(),
                CUSTOM_PERSONAS_KEY, null);
    }

    String getUsername() {
        return SharedPreferencesUtils.getStringPreference(Embrace.getContext(),
                USER_USERNAME_KEY);
    }

    void setUserPayer(boolean payer) {
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(),
                USER_IS_PAYER_KEY, payer);
    }

    void setUserIdentifier(String identifier) {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(),
                USER_IDENTIFIER_KEY, identifier);
    }

    void setUserEmailAddress(String emailAddress) {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(),
                USER_EMAIL_ADDRESS_KEY, emailAddress);
    }

    void setUserPersonas(Set<String> personas) {
        SharedPreferencesUtils.setArrayPreference(Embrace.getContext(),
                USER_PERSONAS_KEY, personas);
    }

    void setCustomPersonas(Set<String> personas) {
        SharedPreferencesUtils.setArrayPreference(Embrace.getContext(),
                CUSTOM_PERSONAS_KEY, personas);
    }

    void setUsername(String username) {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(),
                USER_USERNAME_KEY, username);
    }

    /**
     * Stores the current operating system version and the device identifier.
     */
    void updateDeviceInfo() {
        // Saves the OS version that osUpdated compares against on the next launch.
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(),
                PREVIOUS_OS_VERSION_KEY, Device.getInstance().getOperatingSystemVersion());
        // Persists the identifier held in memory, which may be null if it could not be derived.
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(),
                DEVICE_IDENTIFIER_KEY, getDeviceId());
    }

    /**
     * Stores the current app version and, if not yet recorded, the install date.
     */
    void updateAppInfo() {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(),
                PREVIOUS_APP_VERSION_KEY,
                EmbraceManager.getInstance().getBuildInfo().getAppVersionName());

        // The -1 sentinel marks a missing install date, so the first recorded time is kept and
        // later calls never overwrite it.
        if (SharedPreferencesUtils.getLongPreference(Embrace.getContext(),
                INSTALL_DATE_KEY, -1) == -1) {
            SharedPreferencesUtils.setLongPreference(Embrace.getContext(), INSTALL_DATE_KEY,
                    Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * Returns true if the user has opened the app since the last app version
     * update, false otherwise
     */
    boolean isAppUpdated() {
        String versionCurrent = EmbraceManager.getInstance().getBuildInfo().getAppVersionName();
        String versionLast = SharedPreferencesUtils.getStringPreference(Embrace.getContext(),
                PREVIOUS_APP_VERSION_KEY);

        // On a first launch nothing is stored yet, so a null last version yields false rather than
        // counting as an update.
        return versionLast != null && !versionCurrent.equals(versionLast);
    }

    /**
     * Returns true if the user has opened the app since the last OS version
     * update, false otherwise
     */
    boolean osUpdated() {
        String versionCurrent = Device.getInstance().getOperatingSystemVersion();
        String versionLast = SharedPreferencesUtils.getStringPreference(Embrace.getContext(),
                PREVIOUS_OS_VERSION_KEY);

        // A null stored OS version means none was recorded yet and yields false.
        return versionLast != null && !versionCurrent.equals(versionLast);
    }

    /**
     * Returns true if the app was installed no more than a day ago.
     */
    boolean isFirstDay() {
        long installTimestamp = SharedPreferencesUtils.getLongPreference(Embrace.getContext(),
                INSTALL_DATE_KEY, -1);

        // Without a recorded install time the method cannot tell the install age, so it answers
        // false.
        if (installTimestamp == -1) {
            return false;
        }

        // Inclusive bound: installed at time T, a check at T + 86,400,000 returns true, and one
        // millisecond later returns false.
        return (Calendar.getInstance().getTimeInMillis() - installTimestamp) <= DAY_IN_MS;
    }

    /**
     * Returns true if the SDK is disabled.
     */
    boolean sdkDisabledFromSavedConfig() {
        return SharedPreferencesUtils.getBooleanPreference(Embrace.getContext(),
                SDK_DISABLED_KEY, false);
    }

    /**
     * Returns whether the Embrace SDK has failed starting up in the last session.
     */
    boolean sdkStartupFailedLastSession() {
        String sdkStartupStatus = SharedPreferencesUtils.getStringPreference(Embrace.getContext(),
                SDK_STARTUP_STATUS_KEY);

        // No status stored means the SDK never began starting up, which is not counted as a
        // failure.
        if (sdkStartupStatus == null) {
            return false;
        }

        // Any stored value other than the completed marker, in practice the in-progress marker,
        // means the previous run began startup but never completed it.
        return !sdkStartupStatus.equals(SDK_STARTUP_COMPLETED);
    }

    /**
     * Records that the Embrace SDK has begun starting up.
     */
    void recordStartupBegun() {
        // Overwrites the previous session's status, so sdkStartupFailedLastSession must be checked
        // before this call.
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(),
                SDK_STARTUP_STATUS_KEY, SDK_STARTUP_IN_PROGRESS);
    }

    /**
     * Records that the Embrace SDK has finished starting up.
     */
    void recordStartupCompleted() {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(),
                SDK_STARTUP_STATUS_KEY, SDK_STARTUP_COMPLETED);
    }

    /**
     * Locks on the singleton; the matching getter is not synchronized.
     */
    synchronized void setSdkDisabled(boolean disable) {
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(),
                SDK_DISABLED_KEY, disable);
    }

    /**
     * Defaults to false when the flag was never written.
     */
    boolean userMessageNeedsRetry() {
        return SharedPreferencesUtils.getBooleanPreference(Embrace.getContext(),
                LAST_USER_MESSAGE_FAILED_KEY, false);
    }

    synchronized void setUserMessageNeedsRetry(boolean retry) {
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(),
                LAST_USER_MESSAGE_FAILED_KEY, retry);
    }

    synchronized void updateSdkConfigFetchedTimestamp(long timestamp) {
        // Stored as epoch-style milliseconds supplied by the caller; this class does not read the
        // clock here.
        SharedPreferencesUtils.setLongPreference(Embrace.getContext(), SDK_CONFIG_FETCHED_TIMESTAMP,
                timestamp);
    }

    long getConfigFetchTimestamp() {
        // Returns -1 when no fetch time has ever been stored.
        return SharedPreferencesUtils.getLongPreference(Embrace.getContext(),
                SDK_CONFIG_FETCHED_TIMESTAMP, -1);
    }
}
