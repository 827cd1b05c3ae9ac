/*
 * Declares a single-method callback that receives one event of type E.
 */
package io.embrace.android.embracesdk.internal.utils.event

/**
 * Consumer observable via [EventKey].
 */
fun interface EventHandler<E> {
    fun onEvent(event: E)
}
