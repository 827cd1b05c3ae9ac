package io.embrace.android.gradle.swazzler;

/**
 * Thrown when the plugin fails to set up or to swazzle; it fails the Gradle task that runs it.
 */
public class SwazzlerException extends RuntimeException {

    public SwazzlerException(final String message) {
        super(message);
    }

    public SwazzlerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
