/*
 * Keeps handlers and their orders in two parallel arrays sorted by ascending order. Each change
 * returns a new instance and leaves the old one untouched. add scans back from the end to find the
 * insertion point, then builds copies with the new entry spliced in. remove builds copies with the
 * entry spliced out. Handlers are matched by reference, so each one appears at most once. EMPTY is
 * the starting value.
 */
package io.embrace.android.embracesdk.internal.utils.event

import androidx.annotation.CheckResult

/**
 * Immutable registry for the handlers registered at the same key as well as their respective orders.
 */
class Registrations private constructor(
    val handlers: Array<EventHandler<*>>,
    private val orders: IntArray,
) {
    private fun indexOf(handler: EventHandler<*>): Int = handlers.indexOfFirst { it === handler }

    @CheckResult
    fun add(
        handler: EventHandler<*>,
        order: Int,
    ): Registrations {
        // Re-adding a handler that is already present returns this unchanged, even when the order
        // given differs.
        if (indexOf(handler) >= 0) {
            return this
        }
        var index = orders.size
        // Example: with orders [1, 3, 3, 5] and a new order of 3, index goes from 4 to 3 and stops
        // there, giving [1, 3, 3, 3, 5].
        while (index > 0 && orders[index - 1] > order) {
            // On identical orders the new handler is placed after the existing ones.
            index--
        }
        return Registrations(
            handlers = arrayOfNulls<EventHandler<*>>(size = handlers.size + 1)
                .apply {
                    handlers.copyInto(destination = this, destinationOffset = 0, startIndex = 0, endIndex = index)
                    // This copy shifts the tail up by one, leaving slot index free for the new
                    // entry.
                    handlers.copyInto(destination = this, destinationOffset = index + 1, startIndex = index)
                    this[index] = handler
                }
                .withoutNulls(),
            orders = IntArray(size = orders.size + 1)
                .apply {
                    orders.copyInto(destination = this, destinationOffset = 0, startIndex = 0, endIndex = index)
                    orders.copyInto(destination = this, destinationOffset = index + 1, startIndex = index)
                    this[index] = order
                },
        )
    }

    @CheckResult
    fun remove(handler: EventHandler<*>): Registrations {
        val index = indexOf(handler)
        // A handler that is not registered yields this same instance.
        return if (index >= 0) {
            Registrations(
                handlers = arrayOfNulls<EventHandler<*>>(size = handlers.size - 1)
                    .apply {
                        handlers.copyInto(destination = this, destinationOffset = 0, startIndex = 0, endIndex = index)
                        // This copy skips slot index and pulls the tail down by one.
                        handlers.copyInto(destination = this, destinationOffset = index, startIndex = index + 1)
                    }
                    .withoutNulls(),
                orders = IntArray(size = orders.size - 1)
                    .apply {
                        orders.copyInto(destination = this, destinationOffset = 0, startIndex = 0, endIndex = index)
                        orders.copyInto(destination = this, destinationOffset = index, startIndex = index + 1)
                    },
            )
        } else {
            this
        }
    }

    // Every slot has been filled by the copies above, so the array holds no nulls.
    @Suppress("UNCHECKED_CAST")
    private fun Array<EventHandler<*>?>.withoutNulls(): Array<EventHandler<*>> = this as Array<EventHandler<*>>

    companion object {
        val EMPTY = Registrations(
            handlers = arrayOf(),
            orders = IntArray(size = 0),
        )
    }
}
