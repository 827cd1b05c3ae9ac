/*
 * Gives each key instance a unique integer from a shared counter, so equality and hashing follow
 * instance creation, never field contents.
 */
package io.embrace.android.embracesdk.internal.utils.event

import java.util.concurrent.atomic.AtomicInteger

/**
 * Base class for keys used to identify event and state subscriptions
 */
sealed class BusKey {
    /**
     * ID used for fast equality/hashcode implementation
     */
    val id = nextId.getAndIncrement()

    override fun hashCode() = id

    override fun equals(other: Any?) = other is BusKey && id == other.id

    private companion object {
        @JvmStatic
        val nextId = AtomicInteger()
    }
}
