package io.embrace.android.embracesdk;

import android.util.Pair;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An EmbBreadcrumb is a small object containing information on a current view/screen name
 * or a tap. A new view EmbBreadcrumb object is constructed when an activity is started;
 * taps are logged through the EmbBreadcrumb manager. The information is packed into an
 * object that can be serialized for the server.
 */
public class EmbBreadcrumb {

    /**
     * The timestamp at which this EmbBreadcrumb object was created.
     */
    private final Long timestamp;

    /**
     * The name of the current view/screen
     */
    private final String screen;

    /**
     * The type of EmbBreadcrumb this object is.
     */
    private final EmbBreadcrumbType type;

    /**
     * The location on the screen where this tap was logged.
     */
    private final String location;

    /**
     * The name of the element that was tapped.
     */
    private final String element;

    /**
     * The kinds of breadcrumb that can be logged.
     */
    public enum EmbBreadcrumbType {
        EmbBreadcrumbTypeView,
        EmbBreadcrumbTypeTap,
        EmbBreadcrumbTypeDoubleTap,
        EmbBreadcrumbTypeLongPress
    }

    /**
     * The constructor that the Manager should call when a screen is viewed.
     *
     * @param screen The name of the current screen that has gained focus.
     * @param timestamp The timestamp this EmbBreadcrumb is being created.
     */
    EmbBreadcrumb(String screen, long timestamp) {
        // Views pass a null location, which is formatted as "0,0", but toJsonObject never writes a
        // location for views.
        this(screen, null, null, timestamp, EmbBreadcrumbType.EmbBreadcrumbTypeView);
    }

    /**
     * The alternate constructor that the Manager should call when it needs to log a screen tap.
     *
     * @param location The location on the screen where the tap ocurred.
     * @param element A string with any extra information available about this view.
     * @param timestamp The timestamp this EmbBreadcrumb is being created.
     * @param type The type of tap this EmbBreadcrumb is logging.
     */
    EmbBreadcrumb(Pair<Float, Float> location, String element, long timestamp, EmbBreadcrumbType type) {
        this(null, location, element, timestamp, type);
    }

    /**
     * The private constructor for this class called by the two other constructors.
     *
     * @param screen The name of the screen that is visible when this breadcrumb was logged.
     * @param location The location on the screen where the tap ocurred.
     * @param element A string with any extra information available about this view.
     * @param timestamp The timestamp this EmbBreadcrumb is being created.
     * @param type The type of tap that this EmbBreadcrumb is logging.
     */
    private EmbBreadcrumb(String screen, Pair<Float, Float> location, String element, long timestamp, EmbBreadcrumbType type) {
        this.type = type;
        this.screen = screen;
        this.element = element;
        this.timestamp = timestamp;
        // After this line location is never null, because a null point is formatted as "0,0"; a
        // tap logged without a point serializes as "0,0".
        this.location = getStringForPoint(location);
    }

    /**
     * A simple encoding method to get the object as a JSON object that will be
     * packaged and sent to the server.
     *
     * @return A JSONObject conforming to the server format.
     */
    JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The field is boxed from a primitive long, so "ts" is always written.
            if (timestamp != null)
                jsonObject.put("ts", timestamp);
            if (screen != null)
                jsonObject.put("vn", screen);
            if (element != null)
                jsonObject.put("tt", element);
            // Only tap types write "tl" and "t"; a view breadcrumb sends just "ts" and "vn".
            if (location != null && type != EmbBreadcrumbType.EmbBreadcrumbTypeView) {
                jsonObject.put("tl", location);
                if (getStringForTapType(type) != null)
                    jsonObject.put("t", getStringForTapType(type));
            }
        } catch (JSONException e) {
            // Callers receive null rather than a partial object when a put fails.
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * A simple getter for the timestamp at which this EmbBreadcrumb object was instantiated.
     *
     * @return The timestamp of the breadcrumb.
     */
    Long getTimestamp() {
        return timestamp;
    }

    /**
     * A simple getter for the name of the screen associated with this EmbBreadcrumb.
     *
     * @return The name of the screen of the breadcrumb.
     */
    String getScreen() {
        return screen;
    }

    /**
     * Gets the point passed as a simple, comma separated String (eg, "14,235").
     *
     * @param point The point to format; null is formatted as "0,0".
     * @return String representation of the x/y location of the tap, if it applies.
     */
    private String getStringForPoint(Pair<Float, Float> point) {
        // intValue() truncates toward zero, so (14.7, 235.2) becomes "14,235". Locale.US keeps
        // ASCII digits whatever the device locale.
        return String.format(Locale.US, "%d,%d",
                point != null ? point.first.intValue() : 0,
                point != null ? point.second.intValue() : 0);
    }

    /**
     * Gets the String value for a given EmbBreadcrumbType.
     *
     * @param type The EmbBreadcrumbType to get a String value for.
     * @return The String representation of that EmbBreadcrumbType.
     */
    private String getStringForTapType(EmbBreadcrumbType type) {
        // View has no mapping and returns null; toJsonObject only calls this for non-view types.
        switch (type) {
            case EmbBreadcrumbTypeTap:
                return "s";
            case EmbBreadcrumbTypeDoubleTap:
                return "d";
            case EmbBreadcrumbTypeLongPress:
                return "l";
        }
        return null;
    }
}
