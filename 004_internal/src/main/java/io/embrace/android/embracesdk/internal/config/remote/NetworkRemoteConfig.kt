/*
 * Holds network limits from remote config: an optional default and per-domain integer limits read
 * from the "domains" key.
 */
package io.embrace.android.embracesdk.internal.config.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class NetworkRemoteConfig(
    val defaultCaptureLimit: Int? = null,
    @SerialName("domains")
    val domainLimits: Map<String, Int>? = null,
)
