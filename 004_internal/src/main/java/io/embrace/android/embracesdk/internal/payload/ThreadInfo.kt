/*
 * Holds one thread's snapshot for a serialized payload, written by kotlinx.serialization with
 * short keys for most fields.
 */
package io.embrace.android.embracesdk.internal.payload

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class ThreadInfo(
    public val threadId: Long,
    public val state: Thread.State?,
    @SerialName("n") public val name: String?,
    @SerialName("p") public val priority: Int,
    @SerialName("tt") public val lines: List<String>?,
    @SerialName("fc") public val frameCount: Int,
)
