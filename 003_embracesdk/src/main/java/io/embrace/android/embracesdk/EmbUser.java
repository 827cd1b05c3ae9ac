/*
 * Holds the current user's identity, payer flag and personas in memory; they are loaded from
 * EmbSystemUtils when the singleton is built and written back on each change. Each update method
 * compares the new value with the persisted one, and on a change it sets the field, schedules a
 * user update message and then persists. Scheduling is coalesced: the first change posts one
 * delayed runnable on the main looper, and later changes made before it runs are sent along with
 * it. Personas are checked against a known set built from built-ins, cached custom personas and
 * server personas; unknown but well-formed ones wait in a holding set until the server list
 * arrives.
 */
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

class EmbUser {

    private static final int EmbUserUpdatedMessageDelayInMiliseconds = 1000;
    private static final Integer EMB_PERSONA_MAX_ALLOWED_LENGTH = 16;
    /**
     * Allows letters, digits and underscores, 1 to 16 characters: beta_tester passes, while
     * beta-tester or a 17-character name fails.
     */
    private static final String PERSONA_REGEX = "^[a-zA-Z0-9_]{1," + EMB_PERSONA_MAX_ALLOWED_LENGTH + "}$";

    private static final String EmbPersonaNewUser = "new_user";
    private static final String EmbPersonaPowerUser = "power_user";
    private static final String EmbPersonaLoggedIn = "logged_in";
    private static final String EmbPersonaVip = "vip";
    private static final String EmbPersonaCreator = "content_creator";
    private static final String EmbPersonaTester = "tester";
    private static final String EmbPersonaPayer = "payer";
    private static final String EmbPersonaFirstDayUser = "first_day";

    /**
     * Built-in personas that are always accepted; payer and first_day are not in this set and are
     * added only when the user is serialized.
     */
    private static Set<String> globalPersonas = null;

    static {
        globalPersonas = new HashSet<>(Arrays.asList(EmbPersonaNewUser, EmbPersonaPowerUser, EmbPersonaLoggedIn, EmbPersonaVip, EmbPersonaCreator, EmbPersonaTester));
    }

    private static final EmbUser singleton = new EmbUser();
    private boolean hasServerPersonas = false; // true after the server personas are synced once

    static EmbUser getInstance() {
        return singleton;
    }

    private String internalIdentifier;
    private String emailAddress;
    private String username;
    private boolean payer;
    private boolean userMessagePending;
    private Set<String> allPersonas;
    private Set<String> userPersonas;
    private Set<String> invalidPersonas;
    private final EmbSystemUtils systemUtils = EmbSystemUtils.getInstance();
    final AppBuildConfig buildConfig;

    /**
     * Restores state from shared preferences. Parked invalid personas are not persisted, so that
     * set starts empty in each process.
     */
    private EmbUser() {

        buildConfig = new AppBuildConfig(Embrace.getInstance().getContext());
        internalIdentifier = systemUtils.userIdentifier();
        emailAddress = systemUtils.userEmailAddress();
        username = systemUtils.getUsername();

        payer = systemUtils.isUserPayer();

        // prepopulate with static personas and any determined previously
        allPersonas = new HashSet<>(globalPersonas);

        Set<String> cachedCustomPersonas = systemUtils.customPersonas();

        if (cachedCustomPersonas != null) {
            allPersonas.addAll(cachedCustomPersonas);
        }

        userPersonas = systemUtils.userPersonas();
        if (userPersonas == null)
            userPersonas = new HashSet<>();

        invalidPersonas = new HashSet<>();
    }

    /**
     * Compares with the persisted ID rather than the field, so setting the same value twice sends
     * nothing; TextUtils.equals treats two nulls as equal.
     */
    void updateInternalIdentifier(String identifier, EmbSystemUtils systemUtils) throws EmbraceSdkException {
        if (!TextUtils.equals(identifier, systemUtils.userIdentifier())) {
            internalIdentifier = identifier;
            triggerUserUpdateMessage();
            systemUtils.setUserIdentifier(identifier);
        }
    }

    void updateEmailAddress(String emailAddress, EmbSystemUtils systemUtils) throws EmbraceSdkException {

        if (!TextUtils.equals(emailAddress, systemUtils.userEmailAddress())) {

            this.emailAddress = emailAddress;
            triggerUserUpdateMessage();
            systemUtils.setUserEmailAddress(emailAddress);
        }
    }

    void updatePayingUser(boolean isPayer, EmbSystemUtils systemUtils) throws EmbraceSdkException {

        if (isPayer != systemUtils.isUserPayer()) {

            payer = isPayer;

            // Turning payer off also clears an explicitly set payer persona. Turning it on adds
            // nothing here, since serialization adds payer from the flag.
            if (!isPayer)
                removePersona(EmbPersonaPayer, systemUtils);

            triggerUserUpdateMessage();
            systemUtils.setUserPayer(isPayer);
        }
    }

    /**
     * Id and email fall back to empty strings, so both keys are always present.
     */
    Map<String, Object> mapRepresentation() {

        Map<String, Object> user = new HashMap<>();
        user.put("id",internalIdentifier != null ? internalIdentifier : "");
        user.put("em", emailAddress != null ? emailAddress : "");

        // A copy, so the derived personas never enter the user's own set.
        Set<String> personas = new HashSet<>(userPersonas);

        if (payer)
            personas.add(EmbPersonaPayer);

        if (EmbSystemUtils.getInstance().isFirstDay()) {

            personas.add(EmbPersonaFirstDayUser);
        }
        user.put("per", personas);

        return user;
    }

    /**
     * After this call hasServerPersonas is true, which makes setPersona accept only known
     * personas. Only this server set is cached, but allPersonas still keeps the built-ins and
     * earlier cached personas.
     */
    synchronized void updateServerPersonas(Set<String> serverPersonas, EmbSystemUtils systemUtils) throws EmbraceSdkException{

        allPersonas.addAll(serverPersonas);
        hasServerPersonas = true;

        // cache all persona info in shared prefs, so it is available locally next time
        systemUtils.setCustomPersonas(serverPersonas);

        // see if there are any invalid personas that are now in the server personas and process them
        boolean personasChanged = false;

        Set<String> nowValid = new HashSet<>();
        // Promotes parked personas that the server now lists; for example, a parked beta_tester
        // with a server set containing beta_tester moves into userPersonas and forces an update
        // message.
        for (String persona : invalidPersonas) {
            if (serverPersonas.contains(persona)) {
                nowValid.add(persona);
                personasChanged = true;
            }
        }
        userPersonas.addAll(nowValid);

        // Removal happens in a second loop so that invalidPersonas is not modified while it is
        // being iterated.
        for (String valid : nowValid) {
            invalidPersonas.remove(valid);
        }

        // check existing personas aren't now invalid
        for (Iterator<String> iter = userPersonas.iterator(); iter.hasNext(); ) {

            String validPersona = iter.next();

            // A set persona that is absent from the built-in, cached and server personas is
            // dropped; the iterator's remove is the permitted way to delete during the loop.
            if (!allPersonas.contains(validPersona)) {
                iter.remove();
                personasChanged = true;
            }
        }

        // Saved even when nothing changed, so storage matches the filtered set.
        systemUtils.setUserPersonas(userPersonas);

        if (personasChanged)
            triggerUserUpdateMessage();
    }

    /**
     * A persona that is already set returns early and sends no message.
     */
    void setPersona(String persona, EmbSystemUtils systemUtils) throws EmbraceSdkException {

        if (userPersonas.contains(persona))
            return;

        // After a server sync only known personas are accepted; unknown ones are ignored, with a
        // warning in debug builds.
        if (hasServerPersonas) {

            // current server personas are all that match
            if (!allPersonas.contains(persona)) {

                if (buildConfig.isDebug()) {
                    EmbLogger.logWarning(String.format("persona %s is not on the registered list, ignoring", persona));
                }

                return;
            }
        } else {

            // Before a sync, an unknown but well-formed persona is parked in invalidPersonas so
            // that updateServerPersonas can promote it later; a malformed one is dropped.
            if (!allPersonas.contains(persona)) {
                // the persona is new, but it has the correct format
                // so add it to list of possible personas to add to the user in case they are registered
                if (personaIsAllowed(persona)) {
                    invalidPersonas.add(persona);
                    return;
                }

                if (buildConfig.isDebug()) {
                    EmbLogger.logWarning("personas must only consist of alphanumeric characters or underscores and be at most 16 characters");
                }

                return;
            }
        }

        userPersonas.add(persona);
        triggerUserUpdateMessage();
        systemUtils.setUserPersonas(userPersonas);
    }

    /**
     * Removing a parked persona sends no update message, because serialization reads only
     * userPersonas.
     */
    void removePersona(String persona, EmbSystemUtils systemUtils) throws EmbraceSdkException {

        if (userPersonas.contains(persona)) {

            userPersonas.remove(persona);
            triggerUserUpdateMessage();
            systemUtils.setUserPersonas(userPersonas);

        } else if (invalidPersonas.contains(persona)) {
            invalidPersonas.remove(persona);
        } else {
            EmbLogger.logDebug(String.format("persona %s is not currently set, ignoring", persona));
        }
    }

    private boolean personaIsAllowed(String persona) {
        return !TextUtils.isEmpty(persona) && persona.matches(PERSONA_REGEX);
    }

    void updateUsername(String username, EmbSystemUtils systemUtils) throws EmbraceSdkException {

        if (!TextUtils.equals(username, systemUtils.getUsername())) {

            this.username = username;
            triggerUserUpdateMessage();
            systemUtils.setUsername(username);
            EmbLogger.logInfo(String.format("current user username updated: %s", username));
        }
    }

    /**
     * Only the first change since the last send posts a runnable, which runs on the main thread
     * 1000 ms later, so several quick changes produce a single message.
     */
    private void triggerUserUpdateMessage() throws EmbraceSdkException {

        if (!userMessagePending) {
            userMessagePending = true;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(sendUserMessageCompletionRunnable(), EmbUserUpdatedMessageDelayInMiliseconds);
        }
    }

    private Runnable sendUserMessageCompletionRunnable() throws EmbraceSdkException {

        return new Runnable() {

            @Override
            public void run() {

                try {
                    EmbServer.getInstance().sendUserMessageCompletion(null);
                    // The flag is cleared after the send, and after a failed one, so that later
                    // updates post a new message.
                    EmbUser.this.userMessagePending = false;
                } catch (EmbraceSdkException e) {
                    EmbUser.this.userMessagePending = false;
                    Thread thread = Thread.currentThread();
                    // The failure is passed to the current thread's uncaught-exception handler
                    // rather than thrown out of run(); the runnable runs on the main looper, so
                    // that is the main thread.
                    thread.getUncaughtExceptionHandler().uncaughtException(thread, new EmbraceSdkException("error sending user message completion: " + e.getLocalizedMessage(), e));
                }
            }
        };
    }

    /**
     * Unlike mapRepresentation, this adds the username and passes null fields straight to put,
     * which on Android's JSONObject leaves the key out. A JSONException makes the method return
     * null instead of a partial object.
     */
    JSONObject toJsonObject() {

        JSONObject json = new JSONObject();

        try {
            json.put("id", internalIdentifier);
            json.put("em", emailAddress);
            json.put("un", username);

            JSONArray jsonArray = new JSONArray();
            Set<String> personas = new HashSet<>(userPersonas);

            if (payer) {
                personas.add(EmbPersonaPayer);
            }

            if (systemUtils.isFirstDay()) {
                personas.add(EmbPersonaFirstDayUser);
            }

            for (String persona: personas) {
                jsonArray.put(persona);
            }

            json.put("per", jsonArray);

        } catch (JSONException e) {
            json = null;
        }

        return json;
    }
}
