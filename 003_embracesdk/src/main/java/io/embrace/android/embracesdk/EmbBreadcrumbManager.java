package io.embrace.android.embracesdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

/**
 * There are two types of EmbBreadcrumbs the manager interacts with: a View EmbBreadcrumb
 * and a Tap EmbBreadcrumb. The manager keeps these in separate fixed-size queues, which allows
 * separate limits on Views versus Taps. View breadcrumbs are logged when an activity is started,
 * tap breadcrumbs are logged through {@link #log}. The stored breadcrumbs can be retrieved
 * filtered by a session's time window or as the most recent N entries.
 */
@SuppressWarnings("unused")
public class EmbBreadcrumbManager {

    /**
     * The maximum number of view breadcrumbs that the store Deque can hold. Once the limit is
     * reached, any calls that would add to the Deque will force the removal of the oldest object
     * in that deque.
     */
    private static final Integer EmbBreadcrumbViewLogMax = 50;

    /**
     * The maximum number of tap breadcrumbs that the store Deque can hold. Once the limit is
     * reached, any calls that would add to the Deque will force the removal of the oldest object
     * in that deque.
     */
    private static final Integer EmbBreadcrumbTapLogMax = 100;

    /**
     * The single instance of this class, which is held as a private final static, ensuring that
     * it only gets created once during class load.
     */
    private static final EmbBreadcrumbManager manager = new EmbBreadcrumbManager();

    /**
     * Simple getter for the static instance of the manager.
     *
     * @return the single instance of the {@link EmbBreadcrumbManager}.
     */
    static EmbBreadcrumbManager getManager() {
        return manager;
    }

    /**
     * View Breadcrumbs are kept in a fixed-size Deque of {@link EmbBreadcrumb}s. (The oldest entry
     * is removed when full and a new object is added, meaning this can only hold the most recent
     * 50 view names.)
     */
    private final EmbFixedSizeDeque<EmbBreadcrumb> viewLogsDeque = new EmbFixedSizeDeque<>(EmbBreadcrumbViewLogMax);

    /**
     * Tap Breadcrumbs are kept in a fixed-size Deque of {@link EmbBreadcrumb}s. (The oldest entry
     * is removed when full and a new object is added, meaning this can only hold the most recent
     * 100 tap locations.)
     */
    private final EmbFixedSizeDeque<EmbBreadcrumb> tapLogsDeque = new EmbFixedSizeDeque<>(EmbBreadcrumbTapLogMax);

    /**
     * This singleton should only be created once as a static final, and subsequently only be
     * accessible through {@link EmbBreadcrumbManager#getManager()}
     */
    private EmbBreadcrumbManager() {
    }

    /**
     * Logs a View EmbBreadcrumb for the given activity name, unless the most recently logged
     * view is the same screen.
     *
     * @param activityName the name of the Activity whose view has come into focus.
     * @param timestamp    the time that the activity begin to be viewed
     */
    public void logView(String activityName, long timestamp) {
        // The last element is the most recently logged view.
        EmbBreadcrumb lastView = viewLogsDeque.peekLast();

        // A null name is stored as "unknown", so consecutive null names are deduplicated against
        // each other.
        activityName = (activityName != null) ? activityName : "unknown";
        // Enqueue the view breadcrumb if and only if the last view breadcrumb is null or a different screen.
        if (lastView == null || !lastView.getScreen().equals(activityName)) {
            try {
                // Once 50 views are held, the oldest one is dropped. If the thread is interrupted,
                // this breadcrumb is lost and only logged.
                viewLogsDeque.forcePutLast(new EmbBreadcrumb(activityName, timestamp));
            } catch (InterruptedException ie) {
                EmbLogger.logError("Thread was interrupted while attempting to register view breadcrumb.", ie);
            }
        }
    }

    /**
     * Logs a Tap EmbBreadcrumb.
     *
     * @param point     the location of the tap
     * @param text      text pulled out of the view element if possible
     * @param timestamp when the tap occurred
     * @param type      what type of tap this is (single, double, or long press).
     */
    public void log(Pair<Float, Float> point, String text, long timestamp, EmbBreadcrumb.EmbBreadcrumbType type) {
        try {
            // Taps are not deduplicated; each call adds one entry, and the oldest is dropped
            // beyond 100.
            tapLogsDeque.forcePutLast(new EmbBreadcrumb(point, text, timestamp, type));
        } catch (InterruptedException ie) {
            EmbLogger.logError("Thread was interrupted while attempting to register tap breadcrumb.", ie);
        }
    }

    /**
     * Gets the View EmbBreadcrumbs whose timestamps fall within the given bounds.
     *
     * @param start The start time of the filtering window.
     * @param end   The end time of the filtering window.
     * @return List of View EmbBreadcrumb objects that are within the specified time bounds.
     */
    @SuppressWarnings("WeakerAccess")
    private List<EmbBreadcrumb> getViewBreadcrumbsAfterTime(long start, long end) {
        return filterListByStartAndEndTime(viewLogsDeque, start, end);
    }

    /**
     * Gets the view breadcrumbs occurring between the start and end time of the given session.
     *
     * @param session The session containing the start and end dates for the desired time frame.
     * @return A List of {@link EmbBreadcrumb}s of View types that fall within the specified time
     * bounds.
     */
    List<EmbBreadcrumb> getViewBreadcrumbsDuringSession(EmbSession session) {
        // Both the session's start and end times must be set. Both bounds are inclusive.
        return getViewBreadcrumbsAfterTime(session.getStartTime().getTime(), session.getEndTime().getTime());
    }

    /**
     * Gets the top N Views that have been logged by the manager.
     * <p>
     *
     * @param count The maximum number of View breadcrumbs to return
     * @return A List of {@link EmbBreadcrumb}s of View types that are the most recent.
     */
    List<EmbBreadcrumb> getRecentViewBreadcrumbs(int count) {
        // Returned newest first, unlike the session filters, which keep oldest-first order.
        return getLastElements(viewLogsDeque, count);
    }

    /**
     * Gets the Tap EmbBreadcrumbs whose timestamps fall within the given bounds.
     *
     * @param start The start time of the filtering window.
     * @param end   The end time of the filtering window.
     * @return List of Tap EmbBreadcrumb objects that are within the specified time bounds.
     */
    private List<EmbBreadcrumb> getTapBreadcrumbsAfterTime(long start, long end) {
        return filterListByStartAndEndTime(tapLogsDeque, start, end);
    }

    /**
     * Gets the tap breadcrumbs occurring between the start and end time of the given session.
     *
     * @param session The session containing the start and end dates for the desired time frame.
     * @return A List of {@link EmbBreadcrumb}s of Tap types that fall within the specified time
     * bounds.
     */
    List<EmbBreadcrumb> getTapBreadcrumbsDuringSession(EmbSession session) {
        return getTapBreadcrumbsAfterTime(session.getStartTime().getTime(), session.getEndTime().getTime());
    }

    /**
     * Gets the top N Taps that have been logged by the manager.
     * <p>
     *
     * @param count The maximum number of Tap breadcrumbs to return
     * @return A List of {@link EmbBreadcrumb}s of Tap types that are the most recent.
     */
    List<EmbBreadcrumb> getRecentTapBreadcrumbs(int count) {
        return getLastElements(tapLogsDeque, count);
    }

    /**
     * Receive a sorted queue of {@link EmbBreadcrumb}s and filter them down to only include
     * breadcrumbs that timestamps that fall within the specified ranges, inclusive on bounds.
     *
     * @param listToFilter The sorted queue of breadcrumbs, presorted by timestamp
     * @param start        The earliest time bound, inclusive, of which to retrieve breadcrumbs.
     * @param end          The latest time bound, inclusive, of which to retrieve breadcrumbs.
     * @return A list of breadcrumbs that are inclusively within the specified timeframe.
     */
    private List<EmbBreadcrumb> filterListByStartAndEndTime(Queue<EmbBreadcrumb> listToFilter, long start, long end) {
        List<EmbBreadcrumb> filteredEmbBreadcrumbs = new ArrayList<>();
        for (EmbBreadcrumb crumb : listToFilter) {
            // Every entry is scanned, so the result does not depend on the queue being sorted.
            // With start 1000 and end 2000, crumbs stamped 1000 and 2000 are both included.
            if (crumb.getTimestamp() >= start && crumb.getTimestamp() <= end) {
                filteredEmbBreadcrumbs.add(crumb);
            }
        }
        return filteredEmbBreadcrumbs;
    }

    /**
     * Receive a sorted queue of {@link EmbBreadcrumb}s and filter them down to only include the N
     * most recent ones by last elements.
     *
     * @param listToFilter The sorted queue of breadcrumbs, presorted by timestamp
     * @param count        The number of the most recent breadcrumbs to return.
     * @return A list of breadcrumbs that are the most recent to be generated.
     */
    private List<EmbBreadcrumb> getLastElements(Queue<EmbBreadcrumb> listToFilter, int count) {
        List<EmbBreadcrumb> filteredEmbBreadcrumbs = new ArrayList<>();
        Stack<EmbBreadcrumb> workingStack = new Stack<>();
        // Copies into a stack so that pop() yields the newest entries first without removing
        // anything from the deque.
        workingStack.addAll(listToFilter);
        // Runs min(count, size) times. With 5 entries and count 3, i goes 4, 3, 2 and returns the
        // three newest; count 10 returns all 5; count 0 or below returns an empty list.
        for (int i = listToFilter.size() - 1; i > listToFilter.size() - 1 - count && i >= 0; i--) {
            filteredEmbBreadcrumbs.add(workingStack.pop());
        }
        return filteredEmbBreadcrumbs;
    }

}
