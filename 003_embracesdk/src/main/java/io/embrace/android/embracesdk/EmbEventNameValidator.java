package io.embrace.android.embracesdk;

import android.text.TextUtils;

/**
 * Helper class to check if a string is a valid event name or identifier.
 */
class EmbEventNameValidator {
    private EmbEventNameValidator() {
    }

    /**
     * Validate the name and identifier supplied for a custom event.
     *
     * @param name all events must have a name
     * @param identifier events may have an optional identifier
     * @return true if the name and identifier are valid
     */
    static boolean validateEventName(String name, String identifier) {
        if (TextUtils.isEmpty(name)) {
            EmbLogger.logWarning("Event name must not be blank");
            return false;
        }
        if (name.startsWith("_")) {
            EmbLogger.logWarning("Event name must not begin with an underscore");
            return false;
        }
        if (name.contains("#")) {
            EmbLogger.logWarning(String.format("Event name must not contain the %s character", "#"));
            return false;
        }

        // A null or empty identifier is accepted without further checks.
        if (TextUtils.isEmpty(identifier)) {
            return true;
        }

        if (identifier.startsWith("_")) {
            EmbLogger.logWarning("Event identifier must not begin with an underscore");
            return false;
        }
        if (identifier.contains("#")) {
            EmbLogger.logWarning(String.format("Event identifier must not contain the %s character", "#"));
            return false;
        }

        return true;
    }
}
