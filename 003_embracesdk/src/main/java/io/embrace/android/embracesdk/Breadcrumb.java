package io.embrace.android.embracesdk;

import android.util.Pair;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Breadcrumb is a small object containing information on a current view/screen name
 * or a tap. A new view Breadcrumb object is constructed when an activity is started;
 * taps are logged through the Breadcrumb manager. The information is packed into an
 * object that can be serialized for the server.
 */
public class Breadcrumb implements ITimestamp {

    /**
     * The timestamp at which this Breadcrumb object was created.
     */
    private final Long timestamp;

    /**
     * The name of the current view/screen
     */
    private final String screen;

    /**
     * The type of Breadcrumb this object is.
     */
    private final BreadcrumbType type;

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
    public enum BreadcrumbType {
        VIEW,
        TAP,
        DOUBLE_TAP,
        LONG_PRESS,
        CUSTOM
    }

    /**
     * The message of a custom breadcrumb.
     */
    private String message;

    /**
     * The constructor that the Manager calls for a custom breadcrumb, timestamped now.
     *
     * @param message The message of the breadcrumb.
     */
    Breadcrumb(String message) {
        this(null, null, null, System.currentTimeMillis(), BreadcrumbType.CUSTOM);
        this.message = message;
    }

    /**
     * The constructor that the Manager should call when a screen is viewed.
     *
     * @param screen The name of the current screen that has gained focus.
     * @param timestamp The timestamp this Breadcrumb is being created.
     */
    Breadcrumb(String screen, long timestamp) {
        // Views pass a null location, which is formatted as "0,0", but toJsonObject never writes a
        // location for views.
        this(screen, null, null, timestamp, BreadcrumbType.VIEW);
    }

    /**
     * The alternate constructor that the Manager should call when it needs to log a screen tap.
     *
     * @param location The location on the screen where the tap ocurred.
     * @param element A string with any extra information available about this view.
     * @param timestamp The timestamp this Breadcrumb is being created.
     * @param type The type of tap this Breadcrumb is logging.
     */
    Breadcrumb(Pair<Float, Float> location, String element, long timestamp, BreadcrumbType type) {
        this(null, location, element, timestamp, type);
    }

    /**
     * The private constructor for this class called by the two other constructors.
     *
     * @param screen The name of the screen that is visible when this breadcrumb was logged.
     * @param location The location on the screen where the tap ocurred.
     * @param element A string with any extra information available about this view.
     * @param timestamp The timestamp this Breadcrumb is being created.
     * @param type The type of tap that this Breadcrumb is logging.
     */
    private Breadcrumb(String screen, Pair<Float, Float> location, String element, long timestamp, BreadcrumbType type) {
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
            if (message != null)
                jsonObject.put("m", message);
            // Only tap types write "tl" and "t"; a view breadcrumb sends just "ts" and "vn".
            if (location != null && type != BreadcrumbType.VIEW && type != BreadcrumbType.CUSTOM) {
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
     * A simple getter for the timestamp at which this Breadcrumb object was instantiated.
     *
     * @return The timestamp of the breadcrumb.
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * A simple getter for the name of the screen associated with this Breadcrumb.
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
     * Gets the String value for a given BreadcrumbType.
     *
     * @param type The BreadcrumbType to get a String value for.
     * @return The String representation of that BreadcrumbType.
     */
    private String getStringForTapType(BreadcrumbType type) {
        // View has no mapping and returns null; toJsonObject only calls this for non-view types.
        switch (type) {
            case TAP:
                return "s";
            case DOUBLE_TAP:
                return "d";
            case LONG_PRESS:
                return "l";
        }
        return null;
    }
}
