/*
 * Collects build facts about the host app: whether its generated build config class marks a debug
 * build, the API key and optional backend URL from manifest meta-data, and the version name. The
 * Context constructor first resolves the build config class name from meta-data and hands it to
 * the String constructor, which loads that class by reflection and reads its static DEBUG field.
 * It then fills the remaining fields. Failures are logged and leave fields at their defaults, null
 * or false.
 */
package io.embrace.android.embracesdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;

import java.lang.reflect.Field;

final class BuildInfo {
    private static final String BUILD_CONFIG_MANIFEST_KEY = "io.embrace.android.embracesdk.build.config";
    private static final String FIELD_DEBUG = "DEBUG";
    /**
     * Points the SDK at another backend, for example "http://127.0.0.1:18089"; without it the SDK
     * uses its own hosts.
     */
    private static final String BASE_URL_MANIFEST_KEY = "io.embrace.android.embracesdk.base.url";

    Class clazz = null;
    boolean isDebug = false;
    String appId;
    String appVersionName;
    String baseUrl;

    /**
     * Reads the app id from the host app's manifest meta-data and the version name from its
     * package info.
     */
    BuildInfo(final Context context) {
        // Delegation must come first; a null class name skips reflection and leaves isDebug false.
        this(getBuildConfigClassName(context));
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, so appId and baseUrl stay
            // null.
            appId = appInfo.metaData != null ? appInfo.metaData.getString(EmbraceManager.API_KEY_META_DATA) : null;
            baseUrl = appInfo.metaData != null ? appInfo.metaData.getString(BASE_URL_MANIFEST_KEY) : null;
            // If getApplicationInfo throws, this line is skipped and the version name stays null
            // as well.
            appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            EmbraceLogger.logError("Unable to read the app id from the manifest.", ex);
        }
    }

    BuildInfo(final String buildConfig) {
        if (buildConfig != null) {
            try {
                clazz = Class.forName(buildConfig);
            } catch (Exception ex) {
                EmbraceLogger.logError("Could not obtain handle to class: " + buildConfig, ex);
                // Returning here skips the DEBUG read, so clazz stays null and isDebug stays
                // false.
                return;
            }

            // The current value, false, is the default, so a missing DEBUG field yields false.
            isDebug = getField(clazz, FIELD_DEBUG, isDebug);
        }
    }

    public boolean isDebug() {
        return isDebug;
    }

    String getAppId() {
        return appId;
    }

    String getAppVersionName() {
        return appVersionName;
    }

    String getBaseUrl() {
        return baseUrl;
    }

    static <T> T getField(final Class clazz, final String fieldName) throws NoSuchFieldException, IllegalAccessException {
        Field field = clazz.getDeclaredField(fieldName);
        // setAccessible lets private fields be read; get(null) works only for static fields, and
        // the cast to T is unchecked.
        field.setAccessible(true);
        return (T) field.get(null);
    }

    static <T> T getField(final Class clazz, final String fieldName, final T defaultValue) {
        try {
            return getField(clazz, fieldName);
        } catch (Exception ex) {
            // Any exception, such as a missing field or a non-static field, is logged and
            // defaultValue is returned.
            EmbraceLogger.logError(String.format("An exception was thrown while accessing field in class {class=%s, field=%s}.", clazz, fieldName), ex);
        }

        return defaultValue;
    }

    // Helpers
    /***
     * Resolves the name of the build config class from the manifest metadata, falling back to
     * the host app ID when no explicit class name is given.
     ***/
    static String getBuildConfigClassName(final Context context) {
        if (context != null) {
            ApplicationInfo appInfo = null;

            try {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException ex) {
                EmbraceLogger.logError("Unable to get build config class from manifest.", ex);
                return null;
            }

            // A name is returned only when the build config key is present; without it the result
            // is null even if the host app ID is known.
            if (appInfo != null && appInfo.metaData != null && appInfo.metaData.get(BUILD_CONFIG_MANIFEST_KEY) != null) {
                // Attempt to check if user has specified build config class name explicitly.
                // Otherwise fall back to the host app ID.
                String className = getBuildConfigClassNameFromMetadata(appInfo);
                // For example, an empty key value with host app ID "com.example.app" yields
                // "com.example.app.BuildConfig".
                return !TextUtils.isEmpty(className) ? className : getBuildConfigClassNameFromAppId(appInfo);
            }
        }

        return null;
    }

    static String getBuildConfigClassNameFromMetadata(final ApplicationInfo appInfo) {
        // Bundle.getCharSequence returns null when the stored value is not text, which also sends
        // the caller to the app ID fallback.
        CharSequence value = appInfo.metaData.getCharSequence(BUILD_CONFIG_MANIFEST_KEY);
        return value != null ? value.toString() : null;
    }

    static String getBuildConfigClassNameFromAppId(final ApplicationInfo appInfo) {
        // A missing host app ID formats as "null.BuildConfig", which then fails Class.forName and
        // is logged there.
        return String.format("%s.BuildConfig", appInfo.metaData.getString(EmbracePrivateConstants.HOST_APPLICATION_ID));
    }

}
