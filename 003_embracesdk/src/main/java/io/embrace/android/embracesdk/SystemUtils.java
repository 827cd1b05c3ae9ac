/*
 * Keeps app, device, user and SDK-startup state across launches in shared preferences under fixed
 * keys. From those values it works out whether the app or OS version changed, whether the install
 * is under a day old and whether the last SDK startup finished. One instance, built when the class
 * loads, computes the device id once from the Android ID. Every other member reads or writes
 * preferences through the context from Embrace.getContext(), so the device id is the only state
 * held in memory. isAppUpdated and osUpdated compare against the versions saved by
 * updateAppAndUserData, so they must run before it overwrites them.
 */
package io.embrace.android.embracesdk;

import android.content.Context;

import io.embrace.android.embracesdk.helpers.SharedPreferencesUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class SystemUtils {

    /**
     * 24 h × 60 min × 60 s × 1000 ms; used as the inclusive bound in isFirstDay.
     */
    static final long DAY_IN_MS = 86400000;
    static final String PREVIOUS_APP_VERSION_KEY = "io.embrace.lastappversion";
    static final String PREVIOUS_OS_VERSION_KEY = "io.embrace.lastosversion";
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
     * Written by recordStartupBegun; if it is still the stored value on the next launch,
     * sdkStartupFailedLastSession reports a failure.
     */
    private static final String SDK_STARTUP_IN_PROGRESS = "startup_entered";
    private static final String SDK_STARTUP_COMPLETED = "startup_completed";

    /**
     * Built eagerly at class load, so the device id comes from whatever context Embrace holds at
     * that moment; if that is null, deviceId stays null for the life of the process.
     */
    private final static SystemUtils singleton = new SystemUtils();

    private String deviceId;

    private SystemUtils() {
        if (Embrace.getContext() != null) {
            String androidDeviceId = android.provider.Settings.Secure.getString(
                    Embrace.getContext().getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            MessageDigest digester = null;
            try {
                digester = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                //Ignore and just use the raw id
            }
            // The Android ID is hashed with MD5 and written as uppercase hex. Signum 1 makes
            // BigInteger read the digest as positive, and toString(16) drops leading zeros, so a
            // digest starting with byte 0x0A gives a string that begins with A and is shorter than
            // 32 characters. Without MD5 or an Android ID, the raw value is used, which may be
            // null.
            if (digester != null && androidDeviceId != null) {
                digester.update(androidDeviceId.getBytes(), 0, androidDeviceId.length());
                deviceId = new BigInteger(1, digester.digest()).toString(16).toUpperCase(Locale.getDefault());
            } else {
                deviceId = androidDeviceId;
            }
        }
    }

    static SystemUtils getInstance() {
        return singleton;
    }

    String getDeviceId() {
        return deviceId;
    }

    /**
     * Reads false when the flag was never stored.
     */
    boolean isUserPayer() {
        return SharedPreferencesUtils.getBooleanPreference(Embrace.getContext(), USER_IS_PAYER_KEY, false);
    }

    String userIdentifier() {
        return SharedPreferencesUtils.getStringPreference(Embrace.getContext(), USER_IDENTIFIER_KEY);
    }

    String userEmailAddress() {
        return SharedPreferencesUtils.getStringPreference(Embrace.getContext(), USER_EMAIL_ADDRESS_KEY);
    }

    Set<String> userPersonas() {
        return SharedPreferencesUtils.getArrayPreference(Embrace.getContext(), USER_PERSONAS_KEY, null);
    }

    Set<String> customPersonas() {
        return SharedPreferencesUtils.getArrayPreference(Embrace.getContext(), CUSTOM_PERSONAS_KEY, null);
    }

    String getUsername() {
        return SharedPreferencesUtils.getStringPreference(Embrace.getContext(), USER_USERNAME_KEY);
    }

    void setUserPayer(boolean userIsPayer) {
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(), USER_IS_PAYER_KEY, userIsPayer);
    }

    void setUserIdentifier(String userIdentifier) {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), USER_IDENTIFIER_KEY, userIdentifier);
    }

    void setUserEmailAddress(String emailAddress) {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), USER_EMAIL_ADDRESS_KEY, emailAddress);
    }

    void setUserPersonas(Set<String> personas) {
        SharedPreferencesUtils.setArrayPreference(Embrace.getContext(), USER_PERSONAS_KEY, personas);
    }

    void setCustomPersonas(Set<String> personas) {
        SharedPreferencesUtils.setArrayPreference(Embrace.getContext(), CUSTOM_PERSONAS_KEY, personas);
    }

    void setUsername(String username) {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), USER_USERNAME_KEY, username);
    }

    /**
     * Reads from the supplied context rather than Embrace.getContext(), and adds each of the three
     * keys only when a value was stored, so on a first launch the map is empty.
     * updateAppAndUserData overwrites these values, so a call made before it returns what the
     * previous session saved.
     */
    public Map<String, Object> appAndUserData(Context context) {
        String lastAppVersion = SharedPreferencesUtils.getStringPreference(context, PREVIOUS_APP_VERSION_KEY);
        String lastOsVersion = SharedPreferencesUtils.getStringPreference(context, PREVIOUS_OS_VERSION_KEY);
        String userDefaultsDeviceIdentifier = SharedPreferencesUtils.getStringPreference(context, DEVICE_IDENTIFIER_KEY);

        Map<String, Object> appInfo = new HashMap<>();

        if (lastAppVersion != null) {
            appInfo.put("av", lastAppVersion);
        }

        if (lastOsVersion != null) {
            appInfo.put("os", lastOsVersion);
        }

        if (userDefaultsDeviceIdentifier != null) {
            appInfo.put("uid", userDefaultsDeviceIdentifier);
        }

        return appInfo;
    }

    void updateAppAndUserData() {
        Device device = Device.getInstance();
        String appVersion = device.getAppVersion();
        String operatingSystemVersion = device.getOperatingSystemVersion();
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), PREVIOUS_APP_VERSION_KEY, appVersion);
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), PREVIOUS_OS_VERSION_KEY, operatingSystemVersion);

        // set the install date if not set already
        long installTimestamp = SharedPreferencesUtils.getLongPreference(Embrace.getContext(),INSTALL_DATE_KEY,-1);
        // -1 marks a timestamp that was never stored, so the first call records the current time
        // and later calls keep that first value.
        if(installTimestamp == -1) {
            installTimestamp = Calendar.getInstance().getTimeInMillis();
            SharedPreferencesUtils.setLongPreference(Embrace.getContext(),INSTALL_DATE_KEY,installTimestamp);
        }

        // Saves the hashed id so that appAndUserData can later report it under uid.
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), DEVICE_IDENTIFIER_KEY, getDeviceId());
    }

    boolean isAppUpdated() {
        boolean wasUpdated = false;

        String currentVersion = Device.getInstance().getAppVersion();

        //Read the previous version
        String previousVersion = SharedPreferencesUtils.getStringPreference(Embrace.getContext(), PREVIOUS_APP_VERSION_KEY);
        // A missing previous version counts as an update because equals(null) is false, so a first
        // launch returns true; osUpdated treats the same case the opposite way.
        if (!currentVersion.equals(previousVersion)) {
            wasUpdated = true;
        }

        return wasUpdated;
    }

    boolean osUpdated() {
        String version = Device.getInstance().getOperatingSystemVersion();

        String prevOsVersion = SharedPreferencesUtils.getStringPreference(Embrace.getContext(), PREVIOUS_OS_VERSION_KEY);
        // Returns false when no OS version was stored yet, so a first launch is not reported as an
        // OS update.
        return prevOsVersion != null && !version.equals(prevOsVersion);
    }

    boolean isFirstDay() {
        boolean firstDay;

        // look up the 'install timestamp' from shared prefs
        long installTimestamp = SharedPreferencesUtils.getLongPreference(Embrace.getContext(),INSTALL_DATE_KEY,-1);

        if(installTimestamp != -1) {
            // get the current time and calculate the difference
            long timeDiff = Calendar.getInstance().getTimeInMillis() - installTimestamp;
            // Inclusive bound: an install 10 hours ago gives 36,000,000 ms, which is within
            // 86,400,000, so the result is true; exactly 24 hours still counts as the first day.
            firstDay = timeDiff <= DAY_IN_MS;
        } else {
            // no install timestamp stored, default to false
            firstDay = false;
        }
        return firstDay;
    }

    boolean sdkDisabledFromSavedConfig() {
        return SharedPreferencesUtils.getBooleanPreference(Embrace.getContext(), SDK_DISABLED_KEY, false);
    }

    boolean sdkStartupFailedLastSession() {
        String value = SharedPreferencesUtils.getStringPreference(Embrace.getContext(), SDK_STARTUP_STATUS_KEY);
        // No status means startup was never recorded, and that is not treated as a failure.
        if (value == null) {
            return false;
        }
        // Any value other than completed counts as a failed startup, such as the in-progress
        // marker left when recordStartupBegun ran but recordStartupCompleted did not.
        return !value.equals(SDK_STARTUP_COMPLETED);
    }

    void recordStartupBegun() {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), SDK_STARTUP_STATUS_KEY, SDK_STARTUP_IN_PROGRESS);
    }

    void recordStartupCompleted() {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), SDK_STARTUP_STATUS_KEY, SDK_STARTUP_COMPLETED);
    }

    /**
     * synchronized locks on the singleton, so this write cannot interleave with
     * setUserMessageNeedsRetry; the matching readers take no lock.
     */
    synchronized void setSdkDisabled(boolean completionStatus) {
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(), SDK_DISABLED_KEY, completionStatus);
    }

    /**
     * Reads false when the flag was never written, so a clean install never starts with a retry
     * pending.
     */
    boolean userMessageNeedsRetry() {
        return SharedPreferencesUtils.getBooleanPreference(Embrace.getContext(), LAST_USER_MESSAGE_FAILED_KEY, false);
    }

    synchronized void setUserMessageNeedsRetry(boolean completionStatus) {
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(), LAST_USER_MESSAGE_FAILED_KEY, completionStatus);
    }
}
