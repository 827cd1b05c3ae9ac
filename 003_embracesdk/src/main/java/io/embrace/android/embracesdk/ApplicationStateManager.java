/*
 * Tracks whether the app is in the foreground by holding a weak reference to the most recently
 * enabled activity and the uptime of the last change. The app counts as backgrounded only once no
 * activity has been held for the background delay. enable reports foreground entry and the cold
 * start to the session manager. disable posts a delayed main-thread check that reports background
 * entry. As lifecycle and component callbacks, it feeds each created activity's touches to a
 * gesture listener, tracks the resumed activity and forwards memory pressure.
 */
package io.embrace.android.embracesdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;

import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Keeps track of when the application is in the foreground and background.
 */
public class ApplicationStateManager implements ComponentCallbacks2, Application.ActivityLifecycleCallbacks {

    /**
     * Window in wall-clock milliseconds after the time given to setStartTime; e.g. start 1000 and
     * first foreground 2800 gives 1800, so the startup event starts, while 3500 gives 2500 and it
     * does not.
     */
    public final static int MAX_STARTUP_DELAY_IN_MILLIS = 2000;
    /**
     * Serves both as the idle time isInBackground requires and as the delay of the check disable
     * posts, so an activity enabled within this gap suppresses the background report.
     */
    public final static long APP_STATE_BACKGROUND_DELAY_MS = 500;

    private static final ApplicationStateManager manager = new ApplicationStateManager();
    /**
     * Held weakly so tracking never keeps an activity alive; a cleared reference reads as no
     * activity.
     */
    private volatile WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Uptime of the last enable or disable; starting at 0 makes the first enable see the app as
     * backgrounded.
     */
    private volatile long stateUpdatedTime = 0;
    /**
     * Wall-clock milliseconds, compared against System.currentTimeMillis rather than uptime.
     */
    private long startTime;
    /**
     * Cleared only after the first foreground entry gets past its session calls, so an exception
     * there retries the cold start next time.
     */
    private boolean isColdStart = true;

    static ApplicationStateManager getManager() {
        return manager;
    }

    private ApplicationStateManager() {
    }

    public void onConfigurationChanged(Configuration config) {
    }

    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the running-low trim level raises a memory warning; every other level is ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            MemoryManager.getManager().handleMemoryWarning();
        }
    }

    public void enable(Activity a) {
        // Read before the new activity is stored, so moving between activities within the delay
        // reports nothing.
        if (isInBackground()) {
            try {
                SessionManager.manager.applicationEnteredForeground();
                if (isColdStart) {
                    SessionManager.manager.recordColdStart();
                    // only record the startup event if the app came to the foreground
                    // within MAX_STARTUP_DELAY_IN_MILLIS of the recorded start time
                    if (System.currentTimeMillis() - startTime <= MAX_STARTUP_DELAY_IN_MILLIS) {
                        EmbraceManager.getInstance().startEvent(EmbracePrivateConstants.STARTUP_EVENT_NAME, null, true, null, startTime);
                    }
                }
                isColdStart = false;
		        // Checked on every foreground entry, using the stored preferences.
		        if (EmbraceManager.getInstance().shouldFetchConfig(EmbraceSharedPreferences.getInstance())) {
			        EmbraceManager.getInstance().fetchConfig();
		        }
            } catch (EmbraceSdkException e) {
                EmbraceLogger.logError("Error while entering foreground", e);
            }
        }
        // Both fields change under the lock isInBackground takes, so a reader never pairs a new
        // activity with an old time.
        synchronized (this) {
            activity = new WeakReference<>(a);
            stateUpdatedTime = SystemClock.uptimeMillis();
        }
    }

    public void disable(Activity a) {
        // Only the tracked activity clears state; an older activity stopping after a newer one was
        // enabled changes nothing.
        if (a == activity.get()) {
            synchronized (this) {
                activity = new WeakReference<>(null);
                stateUpdatedTime = SystemClock.uptimeMillis();
            }
            // E.g. disable at uptime 10000 runs the check near 10500, where 500 meets the delay
            // and background is reported unless an activity was enabled meanwhile.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isInBackground()) {
                        SessionManager.manager.applicationEnteredBackground();
                    }
                }
            }, APP_STATE_BACKGROUND_DELAY_MS);
        }
    }

    public synchronized boolean isInBackground() {
        return (activity.get() == null && SystemClock.uptimeMillis() - stateUpdatedTime >= APP_STATE_BACKGROUND_DELAY_MS);
    }

    void setStartTime(long startupTime) {
        this.startTime = startupTime;
    }
    
    /**
     * Taps reach a GestureListener through the activity's window callback, which sees every touch
     * event first and still hands each one on unchanged.
     */
    public void onActivityCreated(Activity activity, Bundle bundle) {
        final GestureDetector detector = new GestureDetector(activity, new GestureListener(activity));
        final Window.Callback callback = activity.getWindow().getCallback();
        // The original callback is captured first and every proxied call goes to it with the same
        // arguments, so window behaviour is unchanged.
        activity.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                    // Only touch dispatch is observed; its single argument is the MotionEvent.
                    if ("dispatchTouchEvent".equals(method.getName())) {
                        detector.onTouchEvent((MotionEvent) args[0]);
                    }
                    try {
                        return method.invoke(callback, args);
                    } catch (InvocationTargetException e) {
                        // The app's own exception goes on as it was thrown.
                        throw e.getCause();
                    }
                }));
    }

    public void onActivityStarted(Activity activity) {}

    public void onActivityResumed(Activity activity) {
        // Set on resume and cleared on pause, so no activity is reported between a pause and the
        // next resume.
        EmbraceManager.getInstance().setForegroundActivity(activity);
    }

    public void onActivityPaused(Activity activity) {
        EmbraceManager.getInstance().setForegroundActivity(null);
    }

    public void onActivityStopped(Activity activity) {}

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    public void onActivityDestroyed(Activity activity) {}
    
}
