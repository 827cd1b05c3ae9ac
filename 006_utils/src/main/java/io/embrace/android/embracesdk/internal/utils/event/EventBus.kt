/*
 * Declares a shared integer constant, sixteen, named for initial capacity.
 */
package io.embrace.android.embracesdk.internal.utils.event

const val INITIAL_CAPACITY = 16
