/*
 * Tracks, per thread, whether a block is running under this guard, using a ThreadLocal that holds
 * null outside and Unit inside. Nested calls on the same thread get onReentry's result, while
 * other threads enter independently.
 */
package io.embrace.android.embracesdk.internal.utils.concurrent

/**
 * Concurrent O(1) re-entrancy guard, a localized lock which blocks entrance of a block of code
 * based on whether that same block of code is already being run by the same thread.
 *
 * This can be used to avoid unwanted recursion of the same code block with safe, optional behavior
 * in the reentrant case.
 */
@JvmInline
value class ReentrancyGuard private constructor(@PublishedApi internal val entered: ThreadLocal<Unit>) {
    /**
     * Create a reentrancy guard that is not yet entered
     */
    constructor() : this(ThreadLocal())

    /**
     * Run [block] unless the current thread is already inside this guard,
     * in which case the `onReentry` hook is invoked instead.
     */
    inline fun <T> runExclusive(onReentry: () -> T, block: () -> T): T =
        when (entered.get()) {
            null -> {
                entered.set(Unit)
                try {
                    block()
                } finally {
                    // Clearing in finally means an exception from block does not leave this thread
                    // locked out.
                    entered.remove()
                }
            }

            else -> onReentry()
        }
}
