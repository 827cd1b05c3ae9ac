/*
 * Holds an optional list of logs, serialized under the name "logs" and defaulting to null.
 */
package io.embrace.android.embracesdk.internal.payload

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class LogPayload(@SerialName("logs") val logs: List<Log>? = null)
