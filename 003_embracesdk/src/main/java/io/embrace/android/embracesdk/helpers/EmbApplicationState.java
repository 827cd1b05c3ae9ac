package io.embrace.android.embracesdk.helpers;

/**
 * Used to indicate whether an application is in the background or the foreground.
 */
public enum EmbApplicationState {
    /**
     * There are only two states, with no value for an unknown state.
     */
    BACKGROUND, FOREGROUND
}
