package io.embrace.android.embracesdk.internal.utils.event

const val INITIAL_CAPACITY = 16
