/*
 * Keeps the SDK's saved app, user and startup state in shared preferences, along with a device ID
 * that the constructor computes once. Nearly every method is a one-line read or write under a
 * fixed key through Embrace.getContext(), so the shared instance caches none of those values and
 * each call sees the latest saved one. updateAppAndUserData overwrites the saved app and OS
 * versions, so isAppUpdated, osUpdated and appAndUserData see the previous launch's values only
 * when they run before it. recordStartupBegun and recordStartupCompleted bracket startup so that
 * the next launch can tell whether it finished.
 */
package io.embrace.android.embracesdk;

import android.content.Context;
import android.provider.Settings;

import io.embrace.android.embracesdk.helpers.SharedPreferencesUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class EmbSystemUtils {

    /**
     * Equals 86,400,000 ms; the product fits in int arithmetic before it widens to long.
     */
    static final long DAY_IN_MS = 1000 * 60 * 60 * 24;

    static String EmbPreviousAppVersionKey = "io.embrace.lastappversion";
    static String EmbPreviousOsVersionKey = "io.embrace.lastosversion";
    static String EmbInstallDateKey = "io.embrace.installtimestamp";
    private static String EmbUserIdentifierKey = "io.embrace.userid";
    private static String EmbUserEmailAddressKey = "io.embrace.useremail";
    private static String EmbUserUsernameKey = "io.embrace.username";
    private static String EmbUserIsPayerKey = "io.embrace.userispayer";
    private static String EmbUserPersonasKey = "io.embrace.userpersonas";
    private static String EmbCustomPersonasKey = "io.embrace.custompersonas";
    private static String EmbLastUserMessageFailedKey = "io.embrace.userupdatefailed";
    private static String EmbDeviceIdentifierKey = "io.embrace.deviceid";
    private static String EmbSdkDisabledKey = "io.embrace.disabled";
    private static String EmbSdkStartupStatusKey = "io.embrace.sdkstartup";
    private static String EmbSdkStartupInProgress = "startup_entered";
    private static String EmbSdkStartupCompleted = "startup_completed";

    /**
     * The instance is built when the class first loads, so a context that is set after that first
     * use never reaches the device ID.
     */
    private static EmbSystemUtils singleton = new EmbSystemUtils();
    private String deviceId;

    /**
     * The device ID is the upper-case hex MD5 of ANDROID_ID; if MD5 is unavailable it falls back
     * to the raw ID, and with no context or no ID it stays null.
     */
    private EmbSystemUtils() {

        if (Embrace.getContext() != null) {
            String secureId = Settings.Secure.getString(Embrace.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                //Silently fail and not use this field
            }
            if (md != null && secureId != null) {
                md.update(secureId.getBytes(), 0, secureId.length());
                // Signum 1 makes the digest read as a non-negative number before the hex
                // conversion.
                String md5 = new BigInteger(1, md.digest()).toString(16);
                deviceId = md5.toUpperCase(Locale.getDefault());
            } else {
                deviceId = secureId;
            }
        }
    }

    static EmbSystemUtils getInstance() {
        return singleton;
    }

    String getDeviceId(){
        return deviceId;
    }

    boolean isUserPayer() {
        return SharedPreferencesUtils.getBooleanPreference(Embrace.getContext(), EmbUserIsPayerKey, false);
    }

    String userIdentifier() {
        return SharedPreferencesUtils.getStringPreference(Embrace.getContext(), EmbUserIdentifierKey);
    }

    String userEmailAddress() {
        return SharedPreferencesUtils.getStringPreference(Embrace.getContext(), EmbUserEmailAddressKey);
    }

    Set<String> userPersonas() {
        return SharedPreferencesUtils.getArrayPreference(Embrace.getContext(), EmbUserPersonasKey, null);
    }

    Set<String> customPersonas() {
        return SharedPreferencesUtils.getArrayPreference(Embrace.getContext(), EmbCustomPersonasKey, null);
    }

    String getUsername() {
        return SharedPreferencesUtils.getStringPreference(Embrace.getContext(), EmbUserUsernameKey);
    }

    void setUserPayer(boolean payer) {
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(), EmbUserIsPayerKey, payer);
    }

    void setUserIdentifier(String userIdentifier) {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), EmbUserIdentifierKey, userIdentifier);
    }

    void setUserEmailAddress(String emailAddress) {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), EmbUserEmailAddressKey, emailAddress);
    }

    void setUserPersonas(Set<String> personas) { SharedPreferencesUtils.setArrayPreference(Embrace.getContext(), EmbUserPersonasKey, personas); }

    void setCustomPersonas(Set<String> personas) { SharedPreferencesUtils.setArrayPreference(Embrace.getContext(), EmbCustomPersonasKey, personas); }

    void setUsername(String username) {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), EmbUserUsernameKey, username);
    }

    /**
     * Reads go through the passed context rather than Embrace.getContext(). Each key appears only
     * when a value is saved, so with no saved state the map is empty, and a saved app version
     * alone gives just the av entry.
     */
    public Map<String, Object> appAndUserData(Context context) {

        String lastKnownAppVersion = SharedPreferencesUtils.getStringPreference(context, EmbPreviousAppVersionKey);
        String lastKnownOsVersion = SharedPreferencesUtils.getStringPreference(context, EmbPreviousOsVersionKey);
        String lastKnowDeviceId = SharedPreferencesUtils.getStringPreference(context, EmbDeviceIdentifierKey);

        Map<String, Object> appData = new HashMap<>();
        if (lastKnownAppVersion != null) {
            appData.put("av", lastKnownAppVersion);
        }
        if (lastKnownOsVersion != null) {
            appData.put("os", lastKnownOsVersion);
        }
        if (lastKnowDeviceId != null){
            appData.put("uid", lastKnowDeviceId);
        }
        return appData;
    }

    /**
     * Stores the current versions and device ID, which overwrites the values that isAppUpdated and
     * osUpdated compare against.
     */
    void updateAppAndUserData() {
        EmbDevice device = EmbDevice.getInstance();
        String appVersion = device.getAppVersion();
        String osVersion = device.getOperatingSystemVersion();

        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), EmbPreviousAppVersionKey, appVersion);
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), EmbPreviousOsVersionKey, osVersion);

        long installTimestamp = SharedPreferencesUtils.getLongPreference(Embrace.getContext(), EmbInstallDateKey, -1);

        // -1 means no install time is saved, so only the first call records the current time and
        // later calls keep it.
        if (installTimestamp == -1L) {
            SharedPreferencesUtils.setLongPreference(Embrace.getContext(), EmbInstallDateKey, Calendar.getInstance().getTimeInMillis());
        }

        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), EmbDeviceIdentifierKey, getDeviceId());
    }

    /**
     * A missing saved version counts as updated: equals(null) is false, so with nothing saved this
     * returns true.
     */
    boolean isAppUpdated() {
        String lastKnownAppVersion = SharedPreferencesUtils.getStringPreference(Embrace.getContext(), EmbPreviousAppVersionKey);

        String currentAppVersion = EmbDevice.getInstance().getAppVersion();
        return !currentAppVersion.equals(lastKnownAppVersion);
    }

    /**
     * Unlike isAppUpdated, a missing saved OS version returns false, so only a change between two
     * recorded versions counts.
     */
    boolean osUpdated() {
        String lastKnownAppVersion = SharedPreferencesUtils.getStringPreference(Embrace.getContext(), EmbPreviousOsVersionKey);

        String currentOsVersion = EmbDevice.getInstance().getOperatingSystemVersion();
        return lastKnownAppVersion != null && !currentOsVersion.equals(lastKnownAppVersion);
    }

    /**
     * Returns true while the time since the saved install is 86,400,000 ms or less, and false when
     * no install time is saved.
     */
    boolean isFirstDay() {
        long installTimestamp = SharedPreferencesUtils.getLongPreference(Embrace.getContext(), EmbInstallDateKey, -1);

        if (installTimestamp == -1L) {
            return false;
        } else { // TODO: add timezone awareness here?
            long millisSinceInstall = Calendar.getInstance().getTimeInMillis() - installTimestamp;
            return millisSinceInstall <= DAY_IN_MS;
        }
    }

    boolean sdkDisabledFromSavedConfig() {
        return SharedPreferencesUtils.getBooleanPreference(Embrace.getContext(), EmbSdkDisabledKey, false);
    }

    /**
     * Null means startup was never recorded and is not treated as a failure. A saved
     * startup_entered means recordStartupBegun ran without a later recordStartupCompleted, so this
     * returns true.
     */
    boolean sdkStartupFailedLastSession() {
        String startupStatus = SharedPreferencesUtils.getStringPreference(Embrace.getContext(), EmbSdkStartupStatusKey);
        if (startupStatus == null) {
            return false;
        }

        return !startupStatus.equals(EmbSdkStartupCompleted);
    }

    /**
     * This must run before startup work so that an interrupted startup leaves startup_entered
     * saved for the next launch's check.
     */
    void recordStartupBegun() {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(),
                EmbSdkStartupStatusKey, EmbSdkStartupInProgress);
    }

    void recordStartupCompleted() {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(),
                EmbSdkStartupStatusKey, EmbSdkStartupCompleted);
    }

    synchronized void setSdkDisabled(boolean disabled) {
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(), EmbSdkDisabledKey, disabled);
    }

    /**
     * Defaults to false when the flag has never been written.
     */
    boolean userMessageNeedsRetry() {
        return SharedPreferencesUtils.getBooleanPreference(Embrace.getContext(), EmbLastUserMessageFailedKey, false);
    }

    synchronized void setUserMessageNeedsRetry(boolean needsRetry) {
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(), EmbLastUserMessageFailedKey, needsRetry);
    }
}
