/*
 * Declares two argument-free callbacks, one for success and one for error.
 */
package io.embrace.android.embracesdk;

interface EmbUserCompletionMessageCallback {
    void onSuccess();
    void onError();
}
