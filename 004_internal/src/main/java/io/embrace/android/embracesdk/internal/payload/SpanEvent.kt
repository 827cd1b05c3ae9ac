/*
 * Carries one span event as a serializable payload; every field defaults to null, so missing keys
 * decode to null.
 */
package io.embrace.android.embracesdk.internal.payload

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The timestamp is read and written under the key time_unix_nano, not its property name.
 */
@Serializable
internal data class SpanEvent(
    val name: String? = null,
    @SerialName("time_unix_nano")
    val timestampNanos: Long? = null,
    val attributes: List<Attribute>? = null,
)
