package io.embrace.android.embracesdk.helpers;

/**
 * Levels of logging.
 */
public enum LogLevel {
    /**
     * Indicates that you can't receive messages from LogCat.
     */
    NONE,

    /**
     * Use this to show all messages from LogCat or just use INFO.
     */
    DEBUG,

    /**
     * Use this around events that users of your Embrace warrant knowing about
     */
    INFO,

    /**
     * Use this around suspicious activity that users of your
     * Embrace can handle
     */
    WARNING,

    /**
     * Use this around app breaking events
     */
    ERROR;
}
