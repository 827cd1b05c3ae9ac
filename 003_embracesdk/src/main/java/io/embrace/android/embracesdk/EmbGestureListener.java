/*
 * Turns taps, double taps and long presses on one activity into breadcrumbs: each callback fetches
 * the breadcrumb manager stored in SwazzleContext under "breadcrumb_manager" and logs the touch
 * coordinates, the activity's local class name, a wall-clock timestamp and the gesture type.
 * Nothing is logged when no manager is registered or the activity has been garbage-collected.
 */
package io.embrace.android.embracesdk;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;

import io.embrace.android.embracesdk.swazzle.SwazzleContext;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Custom GestureListener class to record breadcrumbs.
 */
public class EmbGestureListener extends GestureDetector.SimpleOnGestureListener {
    // The activity that this instance of the Gesture Listener is attached to
    private final WeakReference<Activity> activity;

    // Constructor, with the Activity that this Listener is attached to
    public EmbGestureListener(Activity activity) {
        // A weak reference lets the activity be collected while this listener lives on; the
        // callbacks then skip logging.
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the down event, which a GestureDetector needs so that later events
        // of the gesture produce taps and long presses.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (SwazzleContext.containsKey("breadcrumb_manager")) {
            Activity activity = this.activity.get();
            if (activity != null) {
                EmbBreadcrumbManager breadcrumbManager = (EmbBreadcrumbManager) SwazzleContext.get("breadcrumb_manager");
                Pair<Float, Float> clickPosition = new Pair<>(e.getX(), e.getY());
                breadcrumbManager.log(clickPosition, activity.getLocalClassName(), getMotionEventUnixTimestamp(e), EmbBreadcrumb.EmbBreadcrumbType.EmbBreadcrumbTypeTap);
            }
        }
        // Returning false leaves the tap unconsumed.
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (SwazzleContext.containsKey("breadcrumb_manager")) {
            Activity activity = this.activity.get();
            if (activity != null) {
                EmbBreadcrumbManager breadcrumbManager = (EmbBreadcrumbManager) SwazzleContext.get("breadcrumb_manager");
                Pair<Float, Float> coordinate = new Pair<>(e.getX(), e.getY());
                breadcrumbManager.log(coordinate, activity.getLocalClassName(), getMotionEventUnixTimestamp(e), EmbBreadcrumb.EmbBreadcrumbType.EmbBreadcrumbTypeDoubleTap);
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (SwazzleContext.containsKey("breadcrumb_manager")) {
            Activity activity = this.activity.get();
            if (activity != null) {
                EmbBreadcrumbManager breadcrumbManager = (EmbBreadcrumbManager) SwazzleContext.get("breadcrumb_manager");
                Pair<Float, Float> coordinate = new Pair<>(e.getX(), e.getY());
                breadcrumbManager.log(coordinate, activity.getLocalClassName(), getMotionEventUnixTimestamp(e), EmbBreadcrumb.EmbBreadcrumbType.EmbBreadcrumbTypeLongPress);
            }
        }
    }

    /**
     * Converts the uptime-based down time to wall-clock time by subtracting the time elapsed since
     * then: with the wall clock at 1,000,000 ms, uptime 50,000 ms and down time 49,800 ms, the
     * result is 999,800 ms.
     */
    static long getMotionEventUnixTimestamp(MotionEvent e) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        return currentTime - (SystemClock.uptimeMillis() - e.getDownTime());
    }

}
