package io.embrace.android.embracesdk;

/**
 * Messages that expose a start and end time.
 */
interface EmbFilterable {

    /**
     * The start time of the given Embrace message
     */
    long getStartTime();

    /**
     * The end time of the given Embrace message
     */
    long getEndTime();
}
