package io.embrace.android.embracesdk.internal.utils.event

/**
 * Used to identify state subscribers.
 *
 * Equality checks are not based on property equality between instances but on an internal id like an AUTO_INCREMENT column.
 * Declare keys using the same scrutiny afforded to singletons.
 */
class StateKey<E>: BusKey()
