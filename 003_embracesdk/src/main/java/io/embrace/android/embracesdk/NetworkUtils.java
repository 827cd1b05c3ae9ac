package io.embrace.android.embracesdk;

/**
 * Contains general utility functions related to networking.
 *
 */
public final class NetworkUtils {

    /**
     * Prevent instantiation of utility class.
     */
    private NetworkUtils() {
    }

    /**
     * Extracts the base domain and path of a URL.
     *
     * @param urlString String representation of a URL
     * @return The base domain and path of the passed in URL
     */
    public static String getUrlOriginPath(String urlString) {
        if (urlString == null) return null;

        // The last slash before the query or fragment, which may hold slashes of their own.
        int posSlash = urlString.split("[?#]", 2)[0].lastIndexOf('/');

        String pathString;
        if (posSlash < 0) {
            pathString = urlString;
        } else {
            pathString = urlString.substring(posSlash);
        }

        int posQuest = pathString.indexOf('?');
        int posHash = pathString.indexOf('#');
        int position = Math.min(posQuest < 0 ? Integer.MAX_VALUE : posQuest,
                                posHash < 0 ? Integer.MAX_VALUE : posHash);
        position = Math.min(pathString.length(), position);
        return urlString.substring(0, (posSlash < 0 ? 0 : posSlash) + position);
    }
}
