/*
 * Holds a value built on first request by a supplier and caches it for later calls.
 */
package io.embrace.android.embracesdk;

import androidx.annotation.NonNull;

import java9.util.function.Supplier;

/**
 * A thread safe lazy holder of an object
 **/
final class Lazy<T> {

    private final Supplier<T> supplier;
    /**
     * Volatile so the unlocked read in getValue sees a fully published value.
     */
    private volatile T data;

    Lazy(@NonNull Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @NonNull
    T getValue() {
        if (data != null) {
            return data;
        }
        synchronized (this) {
            // Rechecked under the lock so that concurrent first callers run the supplier only
            // once; a null result is not cached.
            if (data == null) {
                data = supplier.get();
            }
        }
        return data;
    }
}
