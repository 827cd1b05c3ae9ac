/*
 * Wraps an AtomicBoolean that starts false and flips to true at most once, so exactly one caller
 * across all threads wins the claim. tryClaim does the compare-and-set from false to true,
 * isClaimed and isAvailable read the flag, and invoke runs a block only for the winning caller.
 * There is no reset, so once claimed the guard stays claimed.
 */
package io.embrace.android.embracesdk.internal.utils.concurrent

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Concurrent O(1) guard that allows at most one caller to stake a claim
 *
 * Compare to Kotlin's [kotlin.Lazy].
 *
 * ```
 * // Example - Perform cleanup exactly once
 * val shot = OneShot()
 * fun onDestroy() = shot { cleanUp() }
 *
 * // Example - Obtain useful side effect exactly once
 * // Subsequent usages of atomic will observe effect
 * val atomic = AtomicInteger(0)
 * val shot = OneShot()
 * fun oneActionOneOutcome() {
 *   if (shot.tryClaim()) {
 *     atomic.incrementAndGet()
 *   } else {
 *     return
 *   }
 * }
 * ```
 */
@JvmInline
value class OneShot private constructor(private val state: AtomicBoolean) {
    /**
     * Create an unclaimed guard
     */
    constructor() : this(AtomicBoolean(false))

    /**
     * Indicates whether [tryClaim] has NOT been called successfully
     */
    val isAvailable get() = !isClaimed

    /**
     * Indicates whether [tryClaim] has been called successfully
     */
    val isClaimed get() = state.get()

    /**
     * Applies atomic compare-and-set.
     *
     * @return Whether the caller successfully claimed this guard
     */
    fun tryClaim() = state.compareAndSet(false, true)

    /**
     * Run a block if the guard has not yet been claimed.
     * Typically used for actions that need to run at most once.
     */
    inline operator fun invoke(block: () -> Unit) {
        // The claim is taken before the block runs, so a block that throws still leaves the guard
        // claimed and will never run again.
        if (tryClaim()) {
            block()
        }
    }
}
