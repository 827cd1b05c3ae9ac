package io.embrace.android.embracesdk.internal.payload

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * User and locale metadata included in an envelope.
 */
@Serializable
internal data class EnvelopeMetadata(
    @SerialName("user_id") val userId: String? = null,
    val email: String? = null,
    val username: String? = null,
    val personas: Set<String>? = null,
    @SerialName("timezone_description") val timezoneDescription: String? = null,
    val locale: String? = null,
)
