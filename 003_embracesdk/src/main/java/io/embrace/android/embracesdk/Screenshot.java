/*
 * Serializable holder that pairs raw screenshot bytes with their story and log IDs. The
 * constructor sets all three and the getters expose them.
 */
package io.embrace.android.embracesdk;

import java.io.Serializable;

class Screenshot implements Serializable {
    private String storyId;
    private String logId;
    private byte[] data;

    Screenshot(String storyId, String logId, byte[] data) {
        this.storyId = storyId;
        this.logId = logId;
        this.data = data;
    }

    public String getStoryId() {
        return storyId;
    }

    public String getLogId() {
        return logId;

    }

    public byte[] getData() {
        return data;
    }
}
