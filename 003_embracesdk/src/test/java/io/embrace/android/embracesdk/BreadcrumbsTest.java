/*
 * Drives touches through the decor view and logs custom breadcrumbs, then ends the session by
 * going to the background. The test reads the session's "br" object to check the kind of each tap,
 * the view count and the custom limit.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import io.embrace.example.ExampleRun;

/**
 * Taps, double taps and long presses, views and custom breadcrumbs appear in the session
 * message, custom ones within their limit of 40.
 */
public class BreadcrumbsTest extends ExampleRun {

    @Test
    public void tapsViewsAndCustomBreadcrumbsReachSession() throws Exception {
        open();
        View decor = app.get().getWindow().getDecorView();
        // Held 50 ms at 10,20, this is recorded as a single tap "s" with location "10,20".
        touch(decor, 10, 20, 50);
        idle(Duration.ofMillis(400));
        // Two 50 ms taps 100 ms apart make up the double tap "d"; the 400 ms pauses around them
        // keep them apart from the other gestures.
        touch(decor, 30, 40, 50);
        idle(Duration.ofMillis(100));
        touch(decor, 30, 40, 50);
        idle(Duration.ofMillis(400));
        // Held 800 ms, this becomes the long press "l".
        touch(decor, 50, 60, 800);
        // 45 breadcrumbs against a limit of 40: index 39 holding "step 44" shows the newest are
        // kept and the oldest five dropped.
        for (int i = 0; i < 45; i++) {
            Embrace.getInstance().logBreadcrumb("step " + i);
        }
        toBackground();

        JSONObject breadcrumbs = new JSONObject(backend.await("log/sessions", "\"t\":\"en\"", 3000).bodyText())
                .getJSONObject("br");
        JSONArray taps = breadcrumbs.getJSONArray("tb");
        assertEquals("s", taps.getJSONObject(0).getString("t"));
        assertEquals("10,20", taps.getJSONObject(0).getString("tl"));
        assertEquals("d", taps.getJSONObject(1).getString("t"));
        assertEquals("l", taps.getJSONObject(2).getString("t"));
        assertEquals(1, breadcrumbs.getJSONArray("vb").length());
        JSONArray custom = breadcrumbs.getJSONArray("cb");
        assertEquals(40, custom.length());
        assertEquals("step 44", custom.getJSONObject(39).getString("m"));
    }

    /** A finger down, held for that long, and up again, as the window delivers it. */
    private static void touch(View decor, float x, float y, long holdMillis) {
        // Both events carry the same down time, so the view treats them as one gesture.
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(Duration.ofMillis(holdMillis));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }
}
