package io.embrace.android.embracesdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user class holds all of the user metadata that an Embrace session contains.
 * The update messages are batched so that there is only a small penalty for uploading
 * this information.
 *
 * Some of these setters are not synchronized. It's pretty rare for these to be
 * called on multiple threads at once. Additionally, if there were a race condition on
 * the various setters, it would almost certainly result in the user having one message
 * too many sent to the server, not in any data being lost.
 */
class User {
    final BuildInfo buildInfo;
    private String internalIdentifier;
    private String emailAddress;
    /**
     * Personas attached to this user. Every change is written to shared preferences, and the
     * constructor restores them from there.
     */
    private Set<String> userPersonas;
    /**
     * The built-in global personas plus custom ones from the cache or the server. Shown code only
     * adds to this set, never removes from it.
     */
    private Set<String> allPersonas;
    /**
     * Personas requested before the server list arrived. They are held only in memory, are never
     * persisted or sent, and start empty on each launch.
     */
    private Set<String> invalidPersonas;
    private String username;
    private boolean payer;
    /**
     * Once this is true, setPersona drops unknown names instead of holding them in
     * invalidPersonas.
     */
    private boolean hasServerPersonas = false;
    /**
     * Lets a burst of updates share one delayed message. It is set when a send is posted and
     * cleared by the runnable after the send returns.
     */
    private boolean userMessagePending;

    /**
     * We wait for a 1000 ms delay on the main thread before sending the user metadata. This
     * ensures that many of the user metadata calls made early on should only require one message
     * to be sent to the server.
     */
    private static final int USER_UPDATED_MESSAGE_DELAY_IN_MILISECONDS = 1000;
    /**
     * This value is built into PERSONA_REGEX as "^[a-zA-Z0-9_]{1,16}$". The warning text in
     * setPersona hard-codes 16, so it must change along with this.
     */
    private static final Integer PERSONA_MAX_ALLOWED_LENGTH = 16;
    private static final String PERSONA_REGEX =
        "^[a-zA-Z0-9_]{1," + PERSONA_MAX_ALLOWED_LENGTH + "}$";
    private static final String PERSONA_NEW_USER = "new_user";
    private static final String PERSONA_POWER_USER = "power_user";
    private static final String PERSONA_LOGGED_IN = "logged_in";
    private static final String PERSONA_VIP = "vip";
    private static final String PERSONA_CREATOR = "content_creator";
    private static final String PERSONA_TESTER = "tester";
    private static final String PERSONA_PAYER = "payer";
    private static final String PERSONA_FIRST_DAY_USER = "first_day";
    /**
     * "payer" and "first_day" are not in this set. They are added at serialization from the payer
     * flag and isFirstDay(), so they are never in allPersonas.
     */
    private static Set<String> globalPersonas = null;
    private final EmbraceSharedPreferences embraceSharedPreferences = EmbraceSharedPreferences
        .getInstance();

    static {
        globalPersonas = new HashSet<>(Arrays.asList(new String[] {PERSONA_NEW_USER, PERSONA_POWER_USER,
            PERSONA_LOGGED_IN, PERSONA_VIP, PERSONA_CREATOR, PERSONA_TESTER}));

    }

    /**
     * instance of this user
     */
    private static final User singleton = new User();

    static User getInstance() {
        return singleton;
    }

    private User() {
        Embrace.getInstance();
        buildInfo =
            new BuildInfo(Embrace.getContext());
        internalIdentifier = embraceSharedPreferences.userIdentifier();
        emailAddress = embraceSharedPreferences.userEmailAddress();
        username = embraceSharedPreferences.getUsername();
        payer = embraceSharedPreferences.isUserPayer();
        // Copied so that adding custom personas never modifies the shared static set.
        allPersonas = new HashSet<>(globalPersonas);
        Set<String> cachedCustomPersonas = embraceSharedPreferences.customPersonas();
        if (cachedCustomPersonas != null) {
            allPersonas.addAll(cachedCustomPersonas);
        }
        // A null from preferences means nothing was stored, so the user starts with no personas.
        userPersonas = embraceSharedPreferences.userPersonas();
        if (userPersonas == null) {
            userPersonas = new HashSet<>();
        }
        invalidPersonas = new HashSet<String>();
    }

    /**
     * Updates your user's internal ID for Embrace (not to be confused with any ID you might be using
     * internally in your application).
     * The string you enter will not show up in the Embrace dashboard, but you will be able to search
     * for the provided internal identifier to produce the list of relevant sessions associated with
     * this user.
     *
     * @param internalIdentifier new identifier
     */
    void updateInternalIdentifier(String internalIdentifier,
        EmbraceSharedPreferences embraceSharedPrefs) throws EmbraceSdkException {
        // Compares against the persisted value, not the field, so setting the stored value again
        // sends nothing. TextUtils.equals treats two nulls as equal.
        if (!TextUtils.equals(internalIdentifier, embraceSharedPrefs.userIdentifier())) {
            this.internalIdentifier = internalIdentifier;
            triggerUserUpdateMessage();
            embraceSharedPrefs.setUserIdentifier(internalIdentifier);
        }
    }

    /**
     * Updates your user's email address
     *
     * @param emailAddress the new email to be associated with user
     */
    void updateEmailAddress(String emailAddress,
        EmbraceSharedPreferences embraceSharedPrefs) throws EmbraceSdkException {
        if (!TextUtils.equals(emailAddress, embraceSharedPrefs.userEmailAddress())) {
            this.emailAddress = emailAddress;
            triggerUserUpdateMessage();
            embraceSharedPrefs.setUserEmailAddress(emailAddress);
        }
    }

    /**
     * Updates your user's payer status
     *
     * @param payer true/false if the user is paid or not
     */
    void updatePayingUser(boolean payer,
        EmbraceSharedPreferences embraceSharedPrefs) throws EmbraceSdkException {

        // Only a change sends a message. Setting payer to true adds no persona here; "payer" is
        // added at serialization from the flag.
        if (payer != embraceSharedPrefs.isUserPayer()) {
            this.payer = payer;
            // remove payer as persona if user is not payer
            if (!payer) {
                // Removal only covers a "payer" entry already in userPersonas. When it is absent,
                // removePersona only logs.
                removePersona(PERSONA_PAYER, embraceSharedPrefs);
            }

            triggerUserUpdateMessage();
            embraceSharedPrefs.setUserPayer(payer);
        }
    }

    /**
     * Returns the current metadata values as a Map
     * The object returned is not guaranteed to be safe,
     * which is why we synchronize
     *
     * @return the current metadata values
     */
    synchronized Map<String, Object> mapRepresentation() {
        // "id" and "em" are always present here, with null turned into "". toJsonObject instead
        // leaves null values out.
        Map<String, Object> map = new HashMap<String, Object>();

        // Embrace internal user identifier
        if (internalIdentifier != null) {
            map.put("id", internalIdentifier);
        } else {
            map.put("id", "");
        }

        // user email address
        if (emailAddress != null) {
            map.put("em", emailAddress);
        } else {
            map.put("em", "");
        }

        // A copy, so "payer" and "first_day", which are derived on each call, never enter the
        // user's own set.
        Set<String> personas = new HashSet<>(userPersonas);
        if (payer) {
            personas.add(PERSONA_PAYER);
        }
        if (EmbraceSharedPreferences.getInstance().isFirstDay()) {
            personas.add(PERSONA_FIRST_DAY_USER);
        }
        map.put("per", personas);

        return map;
    }

    /** This method is used to update the personas made available by the dashboard
     *
     * @param personas the set of valid personas which can be added to the user
     * @param embraceSharedPreferences the shared preferences object
     * @throws EmbraceSdkException
     */
    synchronized void updateServerPersonas(final Set<String> personas,
        EmbraceSharedPreferences embraceSharedPreferences) throws EmbraceSdkException {
        // Server personas are merged into allPersonas. Built-in and earlier custom names stay
        // valid.
        allPersonas.addAll(personas);
        hasServerPersonas = true;
        embraceSharedPreferences.setCustomPersonas(personas);

        boolean userPersonasUpdated = false;

        // check if invalid personas are now valid
        final Set<String> updatedPersonas = new HashSet<String>();
        // Only pending personas named in this server list are promoted. The rest stay pending
        // until a later list includes them.
        for (final String persona : invalidPersonas) {
            if (personas.contains(persona)) {
                updatedPersonas.add(persona);
                userPersonasUpdated = true;
            }
        }
        userPersonas.addAll(updatedPersonas);

        // Remove the now valid personas from the invalidPersonas set
        for (final String updatedPersona : updatedPersonas) {
            invalidPersonas.remove(updatedPersona);
        }

        // Remove any user personas that are now invalid
        Iterator<String> itr = userPersonas.iterator();
        while (itr.hasNext()) {
            if (!allPersonas.contains(itr.next())) {
                itr.remove();
                userPersonasUpdated = true;
            }
        }

        // Always persisted, but a message is only scheduled if something was promoted or dropped.
        embraceSharedPreferences.setUserPersonas(userPersonas);
        if (userPersonasUpdated) {
            triggerUserUpdateMessage();
        }
    }

    /**
     * Adds a persona to the user. Until the server personas are known, unknown personas
     * are held back as invalid personas.
     *
     * @param persona the persona to add
     */
    synchronized void setPersona(final String persona,
        EmbraceSharedPreferences embraceSharedPreferences) throws EmbraceSdkException {
        // A duplicate returns without writing preferences or sending a message.
        if (userPersonas.contains(persona)) {
            return;
        }
        // check if allPersonas includes this one
        if (hasServerPersonas) {
            // With the server list known, unknown names are dropped. The warning is logged only in
            // debug builds.
            if (!allPersonas.contains(persona)) {
                if (buildInfo.isDebug()) {
                    EmbraceLogger
                        .logWarning(String.format("persona %s is not on the registered list, ignoring",
                            persona));
                }
                return;
            }
        } else {
            // Before the server list is known, names already in allPersonas are added directly. In
            // debug builds a name failing PERSONA_REGEX is rejected with a warning. Otherwise the
            // name is parked in invalidPersonas until updateServerPersonas promotes it.
            if (allPersonas.contains(persona)) {
                // persona was in the list, we're good
            } else if (!personaIsAllowed(persona) && buildInfo.isDebug()) {
                // not allowed, ignore and warn
                EmbraceLogger
                    .logWarning("personas must only consist of alphanumeric characters or underscores and be at most 16 characters");
                return;
            } else {
                // we don't know anything about the server personas yet
                invalidPersonas.add(persona);
                return;
            }
        }

        // if we got here, add it to the persona list we're good.
        userPersonas.add(persona);
        // Only names accepted above reach this point. Each one schedules a message and rewrites
        // the stored set.
        triggerUserUpdateMessage();
        embraceSharedPreferences.setUserPersonas(userPersonas);
    }

    /**
     * Removes from whichever set holds the name. A name that is in neither set is only logged at
     * debug level.
     */
    synchronized void removePersona(final String persona,
        EmbraceSharedPreferences embraceSharedPreferences) throws EmbraceSdkException {
        if (userPersonas.contains(persona)) {
            userPersonas.remove(persona);
            triggerUserUpdateMessage();
            embraceSharedPreferences.setUserPersonas(userPersonas);
        } else if (invalidPersonas.contains(persona)) {
            // A pending persona was never sent or persisted, so removing it needs no message or
            // write.
            invalidPersonas.remove(persona);
        } else {
            EmbraceLogger.logDebug(String.format("persona %s is not currently set, ignoring",
                persona));
        }
    }

    private boolean personaIsAllowed(String persona) {
        // Null and empty are rejected before matching. For example, "vip_2" passes, while "vip-2"
        // or a 17-character name fails.
        return !TextUtils.isEmpty(persona) && persona.matches(PERSONA_REGEX);
    }

    /**
     * Updates your user's username
     *
     * @param username the new username
     */
    void updateUsername(String username,
        EmbraceSharedPreferences embraceSharedPreferences) throws EmbraceSdkException {
        // Compared with the persisted username, so an unchanged value sends nothing. The new
        // username is logged at info level.
        if (!TextUtils.equals(username, embraceSharedPreferences.getUsername())) {
            this.username = username;
            triggerUserUpdateMessage();
            embraceSharedPreferences.setUsername(username);
            EmbraceLogger.logInfo(String.format("current user username updated: %s", username));
        }
    }

    /**
     * Schedules a user-completed message on the main loop after a short delay, unless
     * one is already pending.
     */
    private void triggerUserUpdateMessage() throws EmbraceSdkException {
        // Only the first update in a 1000 ms window posts a send. Later updates in that window
        // ride on it.
        if (!userMessagePending) {
            userMessagePending = true;
            // Posted to the main looper, so the send always runs on the main thread whatever
            // thread made the update.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(sendUserMessageCompletionRunnable(),
                USER_UPDATED_MESSAGE_DELAY_IN_MILISECONDS);
        }
    }

    /**
     * Creates a runnable used to complete the user message
     *
     * @return a runnable object that will complete any pending user message
     */
    private Runnable sendUserMessageCompletionRunnable() throws EmbraceSdkException {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    EmbraceServer.getInstance().sendUserMessageCompletion(null);
                    // Cleared after the send returns, or after it failed, so that later updates
                    // post a new message.
                    userMessagePending = false;
                } catch (EmbraceSdkException e) {
                    userMessagePending = false;
                    Thread currentThread = Thread.currentThread();
                    // The failure goes to the current thread's uncaught-exception handler, wrapped
                    // with the original as cause, rather than being swallowed.
                    currentThread.getUncaughtExceptionHandler().uncaughtException(currentThread, new EmbraceSdkException("error sending user message completion: " + e.getLocalizedMessage(), e));
                }
            }
        };
    }

    /** Export user info into JSON for automatic message verification
     *
     * @return the current user information in JSON format
     */
    synchronized JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            // JSONObject.put with a null value leaves the key out, so "id", "em" and "un" are
            // absent when unset.
            obj.put("id", internalIdentifier);
            obj.put("em", emailAddress);
            obj.put("un", username);

            JSONArray arr = new JSONArray();
            // As in mapRepresentation, "payer" and "first_day" are added to a copy only.
            Set<String> personas = new HashSet<>(userPersonas);
            if (payer) {
                personas.add(PERSONA_PAYER);
            }
            if (embraceSharedPreferences.isFirstDay()) {
                personas.add(PERSONA_FIRST_DAY_USER);
            }
            for (String persona : personas) {
                arr.put(persona);
            }
            obj.put("per", arr);
        } catch (JSONException e) {
            // A JSONException yields null rather than a partial object, so callers must check for
            // null.
            obj = null;
        }
        return obj;
    }
}
