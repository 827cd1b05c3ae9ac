package io.embrace.android.embracesdk.internal.utils.event

/**
 * Consumer observable via [EventKey].
 */
fun interface EventHandler<E> {
    fun onEvent(event: E)
}
