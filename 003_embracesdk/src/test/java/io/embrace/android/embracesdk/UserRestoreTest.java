/*
 * Seeds the SDK's preferences file with a user id, a name and a persona before the app opens. It
 * then logs once and checks that the log's u object carries all three values, so they can only
 * have come from preferences.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import io.embrace.example.ExampleRun;

/**
 * The user saved by an earlier run of the app is restored at start and sent again.
 */
public class UserRestoreTest extends ExampleRun {

    @Test
    public void savedUserIsRestoredAtStart() throws Exception {
        // commit() writes synchronously, so the values are in place when open() starts the SDK.
        RuntimeEnvironment.getApplication().getSharedPreferences("io.embrace.android.embracesdk", Context.MODE_PRIVATE)
                .edit()
                .putString("io.embrace.userid", "u-7")
                .putString("io.embrace.username", "grace")
                .putStringSet("io.embrace.userpersonas", Collections.singleton("vip"))
                .commit();
        open();
        Embrace.getInstance().logInfo("restored", false, null);
        // Each log carries the current user in its u object.
        JSONObject user = new JSONObject(backend.await("log/logging", "restored", 3000).bodyText()).getJSONObject("u");
        assertEquals("u-7", user.getString("id"));
        assertEquals("grace", user.getString("un"));
        assertEquals("vip", user.getJSONArray("per").getString(0));
    }
}
