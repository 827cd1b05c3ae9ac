package io.embrace.android.gradle.swazzler.util;

/**
 * String helpers of the plugin.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true for null, empty or whitespace only
     */
    public static boolean isBlank(final String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * @return the value with its first letter upper case; "debug" gives "Debug"
     */
    public static String capitalizeFirstLetter(final String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
