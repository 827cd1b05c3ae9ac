/*
 * Receives an API call's outcome: a success body, an error with response code, or an exception.
 */
package io.embrace.android.embracesdk.helpers;

public interface EmbraceApiCallback {
    
    void onSuccess(String jsonBody) throws Exception;
    void onError(String errorMessage, int responseCode) throws Exception;
    void onException(Exception e);
}
