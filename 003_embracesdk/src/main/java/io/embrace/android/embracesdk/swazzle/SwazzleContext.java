package io.embrace.android.embracesdk.swazzle;

import java.util.HashMap;
import java.util.Map;

/**
 * Key-value store of global data
 */
public final class SwazzleContext {
    
    // Private constructor to prevent instantiation
    private SwazzleContext() {}

    /**
     * Shared global state. Every access goes through the synchronized static methods, which lock
     * on the class.
     */
    static final Map<String, Object> context = new HashMap<>();

    /**
     * Retrieve the value for the specified key in the context map
     *
     * @param key The key whose value you'd like to retrieve
     */
    public synchronized static Object get(String key) {
        // Null keys are never looked up. A null result can also mean a stored null value, so use
        // containsKey to test presence.
        return key != null ? context.get(key) : null;
    }

    /**
     * Store a key-value pair in the context map
     *
     * @param key The key
     * @param value The value
     */
    public synchronized static boolean put(String key, Object value) {
        // Rejects a null key by returning false. Null values are stored.
        if (key != null) {
            context.put(key, value);
            return true;
        }

        return false;
    }

    /**
     * Removes a key-value pair from the context map
     *
     * @param key The key you'd like to remove
     * @return The value that was removed
     */
    public synchronized static Object remove(String key) {
        return key != null ? context.remove(key) : null;
    }

    /**
     * Removes all key-value pairs from the context map
     */
    public synchronized static void clear() {
        context.clear();
    }

    /**
     * Checks whether the context map contains a key
     *
     * @param key The key you'd like to check
     */
    public synchronized static boolean containsKey(String key) {
        return key != null && context.containsKey(key);
    }
}
