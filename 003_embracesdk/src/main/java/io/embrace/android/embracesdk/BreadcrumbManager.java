package io.embrace.android.embracesdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * This class enables the recording of breadcrumbs in the app's UX, i.e. tapping an area
 * in the screen that triggers an action.
 */
public class BreadcrumbManager {

    /**
     * Separate capacities per breadcrumb kind: 50 views, 100 taps, 100 custom.
     */
    private static final Integer BREADCRUMB_VIEW_LOG_MAX = 50;
    private static final Integer BREADCRUMB_TAP_LOG_MAX = 100;
    private static final Integer BREADCRUMB_CUSTOM_LOG_MAX = 100;

    private static final BreadcrumbManager manager = new BreadcrumbManager();

    private final FixedSizeDeque<Breadcrumb> viewLogsDeque = new FixedSizeDeque<>(BREADCRUMB_VIEW_LOG_MAX);
    private final FixedSizeDeque<Breadcrumb> tapLogsDeque = new FixedSizeDeque<>(BREADCRUMB_TAP_LOG_MAX);
    private final FixedSizeDeque<Breadcrumb> customLogsDeque = new FixedSizeDeque<>(BREADCRUMB_CUSTOM_LOG_MAX);

    private BreadcrumbManager() {
    }

    static BreadcrumbManager getManager() {
        return manager;
    }

    /**
     * Gets name of the last screen breadcrumb recorded.
     *
     * @return name of latest screen breadcrumb recorded
     */
    public String getLastBreadcrumbScreenName() {
        return viewLogsDeque.peekLast() != null ? viewLogsDeque.peekLast().getScreen() : null;
    }

    /**
     * Log a view breadcrumb even if it duplicates the last view
     *
     * @param screen    The name of the screen the user is viewing
     * @param timestamp The timestamp of the entry
     */
    public void forceLogView(String screen, long timestamp) {
        // A null screen is stored as "unknown", so view breadcrumbs never hold a null screen.
        screen = screen != null ? screen : "unknown";
        addToViewLogsQueue(screen, timestamp);
    }

    /**
     * Log a view break-crumb. If the previous view breadcrumb has the same name as the one passed
     * in, it will not be stored.
     *
     * @param screen    The name of the screen the user is viewing
     * @param timestamp The timestamp of the entry
     */
    public void logView(String screen, long timestamp) {
        Breadcrumb breadcrumb = viewLogsDeque.peekLast();
        screen = screen != null ? screen : "unknown";
        // Dedupe compares only with the newest view, so A, B, A stores all three. This relies on
        // stored screens never being null.
        if (breadcrumb == null || !breadcrumb.getScreen().equals(screen)) {
            addToViewLogsQueue(screen, timestamp);
        }
    }
    
    private void addToViewLogsQueue(String screen, long timestamp) {
        try {
            viewLogsDeque.forcePutLast(new Breadcrumb(screen, timestamp));
        } catch (InterruptedException e) {
            EmbraceLogger.logError("Thread was interrupted while attempting to register view breadcrumb.", e);
            // Restores the interrupt flag for the caller; the breadcrumb is dropped.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Store a break-crumb.
     */
    public void log(Pair<Float, Float> point, String target, long timestamp, Breadcrumb.BreadcrumbType breadcrumbType) {
        try {
            tapLogsDeque.forcePutLast(new Breadcrumb(point, target, timestamp, breadcrumbType));
        } catch (InterruptedException e) {
            // Same as for views: the tap is dropped and the interrupt flag is restored.
            EmbraceLogger.logError("Thread was interrupted while attempting to register tap breadcrumb.", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Logs a custom break-crumb for the active session
     *
     * @param breadcrumb Name of the break-crumb
     */
    void logCustomBreadcrumb(String breadcrumb) throws InterruptedException {
        // Unlike view and tap logging, an interrupt is passed to the caller instead of being
        // handled here.
        customLogsDeque.forcePutLast(new Breadcrumb(breadcrumb));
    }

    /**
     * Returns a list of screen break-crumbs recorded during the session
     *
     * @param session the session within which you want to retrieve break-crumbs 
     * @return a list of the breadcrumbs
     */
    List<Breadcrumb> getViewBreadcrumbsForSession(Session session, int breadcrumbLimit) {
        // The window runs from session start to the session's last known time.
        return (List<Breadcrumb>) getBreadcrumbsBetween(viewLogsDeque, session.getStartTime().getTime(), session.getLastKnownTime(), breadcrumbLimit);
    }

    /**
     * Returns a list of tap break-crumbs recorded during the session
     *
     * @param session the session within which you want to retrieve break-crumbs 
     * @return a list of recorded tap break-crumbs within this session
     */
    List<Breadcrumb> getTapBreadcrumbsForSession(Session session, int breadcrumbLimit) {
        return (List<Breadcrumb>) getBreadcrumbsBetween(tapLogsDeque, session.getStartTime().getTime(), session.getLastKnownTime(), breadcrumbLimit);
    }

    /**
     * Returns a list of break-crumbs recorded during the session
     *
     * @param session the session within which you want to retrieve break-crumbs 
     * @return a list of the breadcrumbs
     */
    List<Breadcrumb> getCustomBreadcrumbsForSession(Session session, int breadcrumbLimit) {
        return (List<Breadcrumb>) getBreadcrumbsBetween(customLogsDeque, session.getStartTime().getTime(), session.getLastKnownTime(), breadcrumbLimit);
    }

    /**
     * Returns all the breadcrumbs between the two timestamps, capped by a limit of breadcrumbs
     * allowed to be retreieved
     *
     * @param breadcrumbDeque the deque containing all stored breadcrumbs
     * @param startTime the starting interval timestamp to search from
     * @param endTime the ending interval timestamp to end searching at
     * @param breadcrumbLimit the maximum number of breadcrumbs allowed to be returned, 0 for no limit
     * @return the most recent breadcrumbs within the interval
     */
    private List<? extends ITimestamp> getBreadcrumbsBetween(FixedSizeDeque<Breadcrumb> breadcrumbDeque, long startTime, long endTime, int breadcrumbLimit) {
        // Filters a fresh ArrayList built from the deque, not the deque itself.
        List<? extends ITimestamp> breadcrumbs = TimestampUtils.getWithinInterval(new ArrayList<>(breadcrumbDeque), startTime, endTime);
        if (breadcrumbLimit != 0) {
            // Keeps the last breadcrumbLimit entries of the filtered list. For example, 8 entries
            // with limit 5 gives indices 3 to 7; a limit above the size returns everything. The
            // result is a subList view of the filtered list.
            return breadcrumbs.subList(Math.max(breadcrumbs.size() - breadcrumbLimit, 0), breadcrumbs.size());
        }
        return breadcrumbs;
    }
}
