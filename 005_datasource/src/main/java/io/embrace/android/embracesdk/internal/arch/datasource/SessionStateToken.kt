package io.embrace.android.embracesdk.internal.arch.datasource

/**
 * Indicates that there are no transitions yet to determine the object's state
 */
internal val noUnrecordedTransitions = UnrecordedTransitions()
