/*
 * Models one key/value pair of strings for kotlinx serialization.
 */
package io.embrace.android.embracesdk.internal.payload

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The property data is serialized under the name "value", and either field is null when absent.
 */
@Serializable
internal data class Attribute(
    @SerialName("key") val key: String? = null,
    @SerialName("value") val data: String? = null,
)
