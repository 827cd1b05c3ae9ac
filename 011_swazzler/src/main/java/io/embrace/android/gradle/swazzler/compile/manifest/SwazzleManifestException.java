package io.embrace.android.gradle.swazzler.compile.manifest;

/**
 * Thrown for a swazzle manifest entry that can't be read.
 */
public class SwazzleManifestException extends RuntimeException {

    public SwazzleManifestException(final String message) {
        super(message);
    }
}
