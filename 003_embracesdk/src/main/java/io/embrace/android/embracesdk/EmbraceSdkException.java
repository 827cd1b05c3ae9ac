package io.embrace.android.embracesdk;

/**
 * Generic exeption type related to the Embrace SDK.
 */
class EmbraceSdkException extends Exception {

    /**
     * Checked, so callers must catch it or declare it.
     */
    EmbraceSdkException() {
    }

    EmbraceSdkException(String message) {
        super(message);
    }

    EmbraceSdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
