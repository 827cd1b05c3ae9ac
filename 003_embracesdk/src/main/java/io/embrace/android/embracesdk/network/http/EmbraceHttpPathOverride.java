package io.embrace.android.embracesdk.network.http;

import io.embrace.android.embracesdk.HttpPathOverrideRequest;

/**
 * Decides the URL recorded for a request: an app sets the path override header on a request
 * whose URL path should be recorded as another one, for example to group paths that hold ids.
 */
public class EmbraceHttpPathOverride {

    /**
     * The request header whose value replaces the recorded URL's path.
     */
    public static final String PATH_OVERRIDE = "x-emb-path";

    private EmbraceHttpPathOverride() {
    }

    /**
     * @return the request's URL, with the path of the override header when the request has one
     */
    public static String getURLString(HttpPathOverrideRequest request) {
        String pathOverride = request.getHeaderByName(PATH_OVERRIDE);
        if (pathOverride != null) {
            return request.getOverriddenURL(pathOverride);
        }
        return request.getURLString();
    }
}
