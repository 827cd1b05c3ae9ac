package io.embrace.android.embracesdk.helpers;

import java.util.Locale;

/**
 * Formats identifiers the way the SDK sends them: hex digits only, upper case.
 */
public final class Uuid {

    private Uuid() {
    }

    /**
     * @param source a UUID string, a hex digest or a device id
     * @return the source without dashes, upper case; "8f1c-..." gives "8F1C..."
     */
    public static String getEmbUuid(String source) {
        return source.replace("-", "").toUpperCase(Locale.US);
    }
}
