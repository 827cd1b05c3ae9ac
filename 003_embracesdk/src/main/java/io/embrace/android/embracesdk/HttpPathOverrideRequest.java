package io.embrace.android.embracesdk;

/**
 * A request whose recorded URL may take its path from a request header.
 */
public interface HttpPathOverrideRequest {

    /**
     * @return the value of the request header with that name
     */
    String getHeaderByName(String name);

    /**
     * @return the request's URL with its path replaced by the given one
     */
    String getOverriddenURL(String newPathOverride);

    /**
     * @return the request's URL
     */
    String getURLString();
}
