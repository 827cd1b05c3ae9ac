/*
 * Truncates a string to a given length and appends "...", even when it is exactly that long; null
 * passes through.
 */
package io.embrace.android.embracesdk;

/* Package-access */ class StringUtils  {

    private StringUtils  () {}

    /* Package-access */ static String ellipsize(String s, int length) {
        if (s != null && s.length() >= length) {
            return s.substring(0, length) + "...";
        }

        return s;
    }
}
