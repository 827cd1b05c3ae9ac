/*
 * A bounded deque whose forced inserts evict the head entry when full, so the newest entries are
 * kept and the oldest dropped.
 */
package io.embrace.android.embracesdk;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Makes room for inserts by removing old entries when full
 */
class EvictingLinkedBlockingDeque<T> extends LinkedBlockingDeque<T> {

    EvictingLinkedBlockingDeque(int size) {
        super(size);
    }

    synchronized void forcePutLast(T entry) throws InterruptedException {
        if (entry != null) {
            // Null entries are ignored; pop removes the head, which is the oldest end since
            // inserts go to the tail.
            if (remainingCapacity() == 0) {
                pop();
            }
            putLast(entry);
        }
    }

    synchronized void forcePutAll(Collection<T> coll) throws InterruptedException {
        for (T item : coll) {
            forcePutLast(item);
        }
    }
}
