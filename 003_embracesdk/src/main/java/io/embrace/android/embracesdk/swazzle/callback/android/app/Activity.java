/*
 * Static hooks that pass an activity's lifecycle events to Embrace, and each hook does nothing
 * unless Embrace has started. Create and start enable the application state manager, while stop
 * and destroy disable it. Start also logs a view breadcrumb, and resume ends app startup. Both
 * managers are looked up in SwazzleContext by key, and a missing key skips that step.
 */
package io.embrace.android.embracesdk.swazzle.callback.android.app;

import android.os.Bundle;

import io.embrace.android.embracesdk.ApplicationStateManager;
import io.embrace.android.embracesdk.BreadcrumbManager;
import io.embrace.android.embracesdk.Embrace;
import io.embrace.android.embracesdk.annotation.StartupActivity;
import io.embrace.android.embracesdk.constants.EmbracePrivateConstants;
import io.embrace.android.embracesdk.swazzle.SwazzleContext;

import java.util.Calendar;

public final class Activity {

    /**
     * Fetched once when the class loads, so every hook uses this same instance.
     */
    private static Embrace embrace = Embrace.getInstance();

    public static void _preOnCreate(android.app.Activity thiz, Bundle savedInstanceState) {
        if (embrace.isStarted()) {
            enableApplicationStateManager(thiz);
        }
    }

    public static void _preOnStart(android.app.Activity thiz) {
        if (embrace.isStarted()) {
            enableApplicationStateManager(thiz);

            if (SwazzleContext.containsKey(EmbracePrivateConstants.BREADCRUMB_MANAGER_SINGLETON_KEY)) {
                BreadcrumbManager breadcrumbManager = (BreadcrumbManager) SwazzleContext.get(EmbracePrivateConstants.BREADCRUMB_MANAGER_SINGLETON_KEY);
                // Logs the activity's full class name with the current wall-clock time in
                // milliseconds.
                breadcrumbManager.logView(
                        thiz.getClass().getName(),
                        Calendar.getInstance().getTimeInMillis()
                );
            }
        }
    }

    public static void _postOnResume(android.app.Activity thiz) {
        if (embrace.isStarted()) {
            // Resuming an activity marked with @StartupActivity leaves startup running; resuming
            // any other activity ends it.
            if (!thiz.getClass().isAnnotationPresent(StartupActivity.class)) {
                embrace.endAppStartup();
            }
        }
    }

    public static void _postOnStop(android.app.Activity thiz) {
        if (embrace.isStarted()) {
            disableApplicationStateManager(thiz);
        }
    }

    public static void _postOnDestroy(android.app.Activity thiz) {
        if (embrace.isStarted()) {
            disableApplicationStateManager(thiz);
        }
    }

    private static void disableApplicationStateManager(android.app.Activity activity) {
        if (SwazzleContext.containsKey(EmbracePrivateConstants.APPLICATION_STATE_MANAGER_SINGLETON_KEY)) {
            ApplicationStateManager applicationStateManager = (ApplicationStateManager) SwazzleContext.get(EmbracePrivateConstants.APPLICATION_STATE_MANAGER_SINGLETON_KEY);
            applicationStateManager.disable(activity);
        }
    }

    private static void enableApplicationStateManager(android.app.Activity activity) {
        if (SwazzleContext.containsKey(EmbracePrivateConstants.APPLICATION_STATE_MANAGER_SINGLETON_KEY)) {
            ApplicationStateManager applicationStateManager = (ApplicationStateManager) SwazzleContext.get(EmbracePrivateConstants.APPLICATION_STATE_MANAGER_SINGLETON_KEY);
            applicationStateManager.enable(activity);
        }
    }
}
