package io.embrace.android.embracesdk;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Implements a Deque with a fixed maximum size.<br>
 * <br>
 * It allows adding elements to the tail with a force method that will remove the oldest
 * element first and then insert the new element when the maximum size is already reached.
 *
 * @param <T> the type of data to store in the list
 */
class FixedSizeDeque<T> extends LinkedBlockingDeque<T> {
    /**
     * Capacity must be positive; LinkedBlockingDeque rejects zero or less with
     * IllegalArgumentException.
     */
    FixedSizeDeque(int fixedMaxSize) {
        super(fixedMaxSize);
    }

    /**
     * Add an element to the tail of the deque. If the maximum size is reached, the first element is removed
     * before adding the new element. Null elements are ignored.
     */
    public synchronized void forcePutLast(T t) throws InterruptedException {
        if (t != null) {
            if (remainingCapacity() == 0) {
                // Evicts the head, which is the oldest element. E.g. a full deque of capacity 3
                // holding a, b, c becomes b, c, d after forcePutLast(d).
                pop();
            }
            putLast(t);
        }
    }

    /**
     * Adds all elements in the collection by invoking {@link #forcePutLast(Object)} for each element in
     * the collection.
     *
     * @throws InterruptedException
     * @throws NullPointerException
     */
    public synchronized void forcePutAll(Collection<T> c) throws InterruptedException {
        // Elements are added in iteration order, so when c holds more elements than the capacity,
        // only its last ones remain.
        for (T t : c) {
            forcePutLast(t);
        }
    }
}
