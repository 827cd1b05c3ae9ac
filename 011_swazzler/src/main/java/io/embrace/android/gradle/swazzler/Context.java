package io.embrace.android.gradle.swazzler;

import java.util.HashMap;
import java.util.Map;

/**
 * Key-value store shared by the plugin's tasks within one build, such as the swazzle manifest
 * that the init task builds for the swazzle task.
 */
public final class Context {

    private static final Map<String, Object> context = new HashMap<>();

    private Context() {
    }

    public static synchronized Object get(final String key) {
        return context.get(key);
    }

    public static synchronized void put(final String key, final Object value) {
        context.put(key, value);
    }
}
