/*
 * Sets every user field after open and lets the main looper run. It then checks three places: the
 * log/users message, the u object of a later log, and the SDK's preferences file.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Set;

import io.embrace.example.ExampleRun;

/**
 * The user's identifier, email, username (kept to 64 characters), payer flag and personas
 * are saved in preferences and sent in the user payload of the next message.
 */
public class UsersTest extends ExampleRun {

    @Test
    public void userIsSavedAndSent() throws Exception {
        open();
        Embrace embrace = Embrace.getInstance();
        // The length is 13 + 50 + 7 = 70 characters, six over the 64-character limit, so only the
        // first 64 should be sent and saved.
        String username = "ada_lovelace_" + "0123456789".repeat(5) + "analyt_";
        assertEquals(70, username.length());
        embrace.setUserIdentifier("u-42");
        embrace.setUserEmailAddress("ada@example.com");
        embrace.setUsername(username);
        embrace.setUserIsPayer(true);
        embrace.setUserPersona("vip");
        embrace.setUserPersona("tester");
        // Removing tester right after adding it checks that a removed persona is left out of what
        // is sent.
        embrace.removeUserPersona("tester");
        idle(Duration.ofMillis(1000));

        JSONObject user = new JSONObject(backend.await("log/users", "u-42", 3000).bodyText());
        assertEquals("ada@example.com", user.getString("em"));
        assertEquals(username.substring(0, 64), user.getString("un"));
        String personas = user.getJSONArray("per").toString();
        // payer appears among the personas only because of setUserIsPayer(true), never through
        // setUserPersona.
        assertTrue(personas.contains("vip") && personas.contains("payer"));
        assertFalse(personas.contains("tester"));

        embrace.logInfo("user set", false, null);
        JSONObject event = new JSONObject(backend.await("log/logging", "user set", 3000).bodyText());
        // The log's u object carries the same identifier as the users message.
        assertEquals("u-42", event.getJSONObject("u").getString("id"));

        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("io.embrace.android.embracesdk", Context.MODE_PRIVATE);
        assertEquals(username.substring(0, 64), preferences.getString("io.embrace.username", null));
        assertTrue(preferences.getBoolean("io.embrace.userispayer", false));
        // "payer" and "first_day", derived for each payload, are not saved as the user's own.
        embrace.setUserPersona("tester");
        // Adding tester again changes the saved set, and exact equality admits no extra entries.
        assertEquals(Set.of("vip", "tester"), preferences.getStringSet("io.embrace.userpersonas", null));
    }
}
