/*
 * Deserializes the optional "pct_enabled" float from remote config; an absent key leaves it null.
 */
package io.embrace.android.embracesdk.internal.config.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class NetworkSpanForwardingRemoteConfig(
    @SerialName("pct_enabled")
    val pctEnabled: Float? = null,
)
