package io.embrace.android.embracesdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.embrace.android.embracesdk.constants.EmbPrivateConstants;

import java.util.Calendar;

/**
 * This class manages the application foreground/background state. There is a subtle difference between an Activity resuming/pausing and an
 * Android app going foreground and background. If a user scrolls Recently Apps, for example, the running foreground Activity will get paused
 * but the app is still technically in the foreground. While a normal user will not see much of a difference, we only want to roll our session
 * if the app is truly in the background, not in an intermediate state.
 *
 * This class uses a {@link Handler} which is attached to the main-UI thread when the class is constructed. When an Activity is stopped or
 * destroyed while paused, we set a {@link Runnable} in motion that will fire after half a second. If the app is still paused in that
 * window, we consider the app to be in the background (foreground = false) and end the session; a new session starts when an
 * Activity is created or started again.
 *
 * This code needs to be on the main thread to properly work with the {@link Activity} and {@link Application} callback framework.
 */
public class EmbApplicationStateManager implements ComponentCallbacks2, Application.ActivityLifecycleCallbacks {

    /**
     * Starts as true so that the first enable() call always reports entering the foreground to the
     * session manager.
     */
    private boolean isInBackground = true;
    private boolean foreground = false;
    private boolean paused = true;
    /**
     * Bound to the main looper whatever thread builds the singleton, so the delayed background
     * check always runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable checkRunnable;

    static private final EmbApplicationStateManager manager = new EmbApplicationStateManager();

    static EmbApplicationStateManager getManager() {
        return manager;
    }

    private EmbApplicationStateManager() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // no-op
    }

    @Override
    public void onLowMemory() {
        // no-op
    }

    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_RUNNING_LOW is forwarded as a memory warning; every other trim level is
        // ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            EmbMemoryManager.getManager().handleMemoryWarning();
        }
    }

    public void enable() {
        // enable() runs on both onActivityCreated and onActivityStarted; this guard makes only the
        // first call after a background period start a session.
        if (isInBackground) {
            try {
                isInBackground = false;
                EmbSessionManager.manager.applicationEnteredForeground();
                // Cancels any pending background check, so returning within the half-second window
                // keeps the current session.
                removeHandlerCallbacks();
                setForeground(true);
                setPaused(false);
            } catch (EmbraceSdkException exception) {
                EmbLogger.logError("Error while entering foreground", exception);
            }
        }
    }

    private void disable() {
        if (!isInBackground) {
            EmbSessionManager.manager.applicationEnteredBackground();
            isInBackground = true;
        }
    }

    boolean isInBackground() {
        return isInBackground;
    }

    public void removeHandlerCallbacks() {
        if (checkRunnable != null) {
            handler.removeCallbacks(checkRunnable);
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setCallbacks() {
        checkRunnable = new Runnable() {
            public void run() {
                // Ends the session only if no Activity resumed during the delay. Clearing
                // foreground first makes any later check a no-op until enable() sets it again.
                if (foreground && paused) {
                    foreground = false;
                    disable();
                }
            }
        };
        // Delay in milliseconds before a stopped or destroyed Activity counts as the app going to
        // the background.
        handler.postDelayed(checkRunnable, EmbPrivateConstants.EmbAppStateCheckDelay);
    }

    public void setBackgroundCallbacks() {
        // If another Activity has already resumed, paused is false and no check is scheduled.
        if (isPaused()) {
            // Removing first keeps at most one check pending, so repeated stop and destroy calls
            // restart the 500 ms window.
            removeHandlerCallbacks();
            setCallbacks();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        enable();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        enable();
        EmbBreadcrumbManager.getManager().logView(activity.getClass().getName(), Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The delayed check reads this flag; resuming within 500 ms of a stop keeps the app in the
        // foreground.
        setPaused(false);
        EmbManager.getInstance().setForegroundActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        setPaused(true);
        EmbManager.getInstance().setForegroundActivity(null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        setBackgroundCallbacks();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // no-op
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        setBackgroundCallbacks();
    }
}
