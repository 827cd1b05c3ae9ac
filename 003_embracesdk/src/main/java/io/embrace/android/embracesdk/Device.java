/*
 * Collects device, OS and app details into JSON objects for messages, reading each value from the
 * SDK's stored application context at call time, so every method that touches that context needs
 * Embrace.start to have set it first. Failed package lookups fall back to "" for the version name
 * and 0 for the version code. A JSONException makes a builder return null rather than a partial
 * object. getDeviceInfoJsonObject reuses getSystemMemoryAsJson for total memory, and
 * getAppInfoJsonObject reads the build info and update flags from EmbraceManager.
 */
package io.embrace.android.embracesdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import io.embrace.android.embracesdk.constants.EmbraceApiConstants;
import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device, OS and app information sent with messages, read from the host app's context when
 * asked.
 */
class Device {

    /**
     * Created when the class loads and holds no fields, so one shared instance serves all callers.
     */
    private static final Device singleton = new Device();

    private Device() {
    }

    static Device getInstance() {
        return singleton;
    }

    /**
     * @return the host app's version name, or "" when it has none
     */
    String getAppVersion() {
        try {
            PackageInfo info = Embrace.getContext().getPackageManager().getPackageInfo(Embrace.getContext().getPackageName(), 0);
            // A package may have no version name, and callers then get "" instead of null.
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            EmbraceLogger.logError("Unable to read the app version", e);
            return "";
        }
    }

    private long getAppVersionCode() {
        try {
            // getLongVersionCode joins versionCode and versionCodeMajor into one long; a failed
            // lookup gives 0, which the app info sends as "0".
            return Embrace.getContext().getPackageManager().getPackageInfo(Embrace.getContext().getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    String getOperatingSystemVersion() {
        // Gives the release name, such as "14", while getOperatingSystemVersionForRequest gives
        // the API level as a string, such as "34".
        return String.valueOf(Build.VERSION.RELEASE);
    }

    String getOperatingSystemVersionForRequest() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    String getVersionCodeForRequest() {
        // Returns the version name, the same value as getAppVersion, not the number from
        // getAppVersionCode.
        return getAppVersion();
    }

    JSONObject getDeviceInfoJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // The first entry is the device's preferred ABI; an empty array is sent as "".
            json.put(EmbraceApiConstants.DEVICE_ARCHITECTURE_KEY, Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
            json.put(EmbraceApiConstants.DEVICE_MANUFACTURER_KEY, Build.MANUFACTURER);
            json.put(EmbraceApiConstants.DEVICE_MODEL_KEY, Build.MODEL);
            json.put(EmbraceApiConstants.DEVICE_LOCALE_KEY, Locale.getDefault().toString());
            // optLong gives 0 when the memory object has no "tt", as when no activity manager was
            // returned.
            json.put(EmbraceApiConstants.DEVICE_SYSTEM_MEMORY_KEY, getSystemMemoryAsJson().optLong("tt"));
            json.put(EmbraceApiConstants.DEVICE_OS_TYPE_KEY, "android");
            json.put(EmbraceApiConstants.DEVICE_OS_VERSION_KEY, getOperatingSystemVersion());
            json.put(EmbraceApiConstants.DEVICE_OS_VERSION_CODE_KEY, Build.VERSION.SDK_INT);
            DisplayMetrics metrics = Embrace.getContext().getResources().getDisplayMetrics();
            // Width before height, so a portrait phone gives a value such as "1080x2400";
            // Locale.US keeps ASCII digits whatever the device locale.
            json.put(EmbraceApiConstants.DEVICE_SCREEN_RESOLUTION_KEY, String.format(Locale.US, "%dx%d", metrics.widthPixels, metrics.heightPixels));
            json.put(EmbraceApiConstants.DEVICE_TIMEZONE_NAME_KEY, TimeZone.getDefault().getID());
            // uptimeMillis counts time since boot without deep sleep, so it can be less than
            // wall-clock time since boot.
            json.put(EmbraceApiConstants.DEVICE_UPTIME_KEY, SystemClock.uptimeMillis());
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    JSONObject getAppInfoJsonObject() {
        JSONObject json = new JSONObject();
        EmbraceManager manager = EmbraceManager.getInstance();
        BuildInfo buildInfo = manager.getBuildInfo();
        try {
            // The environment is dev only when build info exists and its DEBUG field read as true;
            // missing build info is sent as prod.
            json.put(EmbraceApiConstants.APP_ENVIRONMENT_KEY, buildInfo != null && buildInfo.isDebug()
                    ? EmbracePrivateConstants.APP_ENVIRONMENT_DEV_VALUE : EmbracePrivateConstants.APP_ENVIRONMENT_PROD_VALUE);
            json.put(EmbraceApiConstants.APP_VERSION_KEY, getAppVersion());
            json.put(EmbraceApiConstants.BUNDLE_VERSION_KEY, String.valueOf(getAppVersionCode()));
            json.put(EmbraceApiConstants.APP_VERSION_UPDATED_KEY, manager.isAppUpdated());
            json.put(EmbraceApiConstants.APP_VERSION_UPDATED_THIS_LAUNCH_KEY, manager.isAppUpdatedThisLaunch());
            json.put(EmbraceApiConstants.OS_VERSION_UPDATED_KEY, manager.isOsUpdated());
            json.put(EmbraceApiConstants.OS_VERSION_UPDATED_THIS_LAUNCH_KEY, manager.isOsUpdatedThisLaunch());
            json.put(EmbraceApiConstants.SDK_VERSION_APP_KEY, manager.getEmbraceVersionString());
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    JSONObject getTelephonyInfo() {
        JSONObject json = new JSONObject();
        TelephonyManager telephony = (TelephonyManager) Embrace.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // With no telephony service the result is an empty object, not null.
            if (telephony != null) {
                json.put(EmbraceApiConstants.DEVICE_CARRIER_NAME_KEY, telephony.getNetworkOperatorName());
                json.put(EmbraceApiConstants.DEVICE_CARRIER_COUNTRY_KEY, telephony.getNetworkCountryIso());
            }
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    /**
     * @return the system's available and total memory and whether it is low, in bytes
     */
    JSONObject getSystemMemoryAsJson() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) Embrace.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        JSONObject json = new JSONObject();
        try {
            // With no activity manager the object stays empty, so a caller reading "tt" gets its
            // default.
            if (activityManager != null) {
                // getMemoryInfo fills the passed MemoryInfo in place; its availMem and totalMem
                // are in bytes.
                activityManager.getMemoryInfo(info);
                json.put("av", info.availMem);
                json.put("tt", info.totalMem);
                json.put("lw", info.lowMemory);
            }
        } catch (JSONException e) {
            return null;
        }
        return json;
    }
}
