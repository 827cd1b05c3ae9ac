package io.embrace.android.embracesdk;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * A LinkedBlockingDeque with a set size (i.e. capacity) limit.
 * @param <T> Type of the LinkedBlockingDeque
 */
class EmbFixedSizeDeque<T> extends LinkedBlockingDeque<T> {

    /**
     * size is the deque's capacity. LinkedBlockingDeque rejects a capacity of zero or less.
     */
    EmbFixedSizeDeque(int size) {
        super(size);
    }

    /**
     * Performs a similar "putLast" operation as the original LinkedBlockingDeque.
     * However, this assumes that we are doing fixed size (i.e. capacity) deques.
     * Thus, this will pop the head of the deque if the current capacity has been reached.
     * @param elm - generic instance of the element we want to add to the deque
     * @throws InterruptedException
     */
    public synchronized void forcePutLast(T elm) throws InterruptedException {
        // Nulls are skipped silently because LinkedBlockingDeque throws on null elements.
        if (elm != null) {
            // When full, the head (oldest element) is evicted so putLast never blocks. The check
            // and the insert are atomic only against other synchronized methods of this class.
            if (remainingCapacity() == 0) {
                pop();
            }
            putLast(elm);
        }
    }

    /**
     * Performs the same forcePutLast operation but on a collection instance.
     * @param collection - generic collection that we want to add to the current deque.
     * @throws InterruptedException
     */
    public synchronized void forcePutAll(Collection<T> collection) throws InterruptedException {
        // Only the last `capacity` elements survive. For example, capacity 3 with [a,b,c,d,e]
        // leaves [c,d,e].
        for (T e : collection) {
            forcePutLast(e);
        }
    }
}
