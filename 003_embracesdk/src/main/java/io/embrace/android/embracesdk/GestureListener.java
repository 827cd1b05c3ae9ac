/*
 * Turns taps, double taps and long presses reported by Android's GestureDetector into breadcrumbs.
 * Each breadcrumb is logged through the BreadcrumbManager held in SwazzleContext and is tagged
 * with the touch position, the activity's local class name and a wall-clock time. The activity is
 * weakly referenced, so gestures that arrive after it has been collected are dropped, and no event
 * is consumed.
 */
package io.embrace.android.embracesdk;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;

import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;
import io.embrace.android.embracesdk.swazzle.SwazzleContext;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class GestureListener extends GestureDetector.SimpleOnGestureListener {
    private final WeakReference<Activity> activity;

    public GestureListener(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * Returning true for the down event lets the detector go on to report taps and long presses
     * for this gesture.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Nothing is logged until a BreadcrumbManager has been stored under this key.
        if (SwazzleContext.containsKey(EmbracePrivateConstants.BREADCRUMB_MANAGER_SINGLETON_KEY)) {
            Activity a = activity.get();
            if (a != null) {
                BreadcrumbManager breadcrumbManager = (BreadcrumbManager) SwazzleContext.get(EmbracePrivateConstants.BREADCRUMB_MANAGER_SINGLETON_KEY);
                breadcrumbManager.log(new Pair<>(e.getX(), e.getY()), a.getLocalClassName(), getMotionEventUnixTimestamp(e), Breadcrumb.BreadcrumbType.TAP);
            }
        }
        return false; // we don't want to consume the event
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (SwazzleContext.containsKey(EmbracePrivateConstants.BREADCRUMB_MANAGER_SINGLETON_KEY)) {
            Activity a = activity.get();
            if (a != null) {
                BreadcrumbManager breadcrumbManager = (BreadcrumbManager) SwazzleContext.get(EmbracePrivateConstants.BREADCRUMB_MANAGER_SINGLETON_KEY);
                breadcrumbManager.log(new Pair<>(e.getX(), e.getY()), a.getLocalClassName(), getMotionEventUnixTimestamp(e), Breadcrumb.BreadcrumbType.DOUBLE_TAP);
            }
        }
        return false; // we don't want to consume the event
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (SwazzleContext.containsKey(EmbracePrivateConstants.BREADCRUMB_MANAGER_SINGLETON_KEY)) {
            Activity a = activity.get();
            if (a != null) {
                BreadcrumbManager breadcrumbManager = (BreadcrumbManager) SwazzleContext.get(EmbracePrivateConstants.BREADCRUMB_MANAGER_SINGLETON_KEY);
                breadcrumbManager.log(new Pair<>(e.getX(), e.getY()), a.getLocalClassName(), getMotionEventUnixTimestamp(e), Breadcrumb.BreadcrumbType.LONG_PRESS);
            }
        }
    }

    /**
     * Converts the event's uptime-based down time to wall-clock time by subtracting the event's
     * age from the current time: with a clock of 1,000,000, uptime 50,000 and down time 49,800,
     * the result is 999,800.
     */
    static long getMotionEventUnixTimestamp(MotionEvent e) {
        return Calendar.getInstance().getTimeInMillis() - (SystemClock.uptimeMillis() - e.getDownTime());
    }
}
