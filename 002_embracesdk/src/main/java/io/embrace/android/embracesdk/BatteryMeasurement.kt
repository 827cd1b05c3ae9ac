package io.embrace.android.embracesdk

import com.google.gson.annotations.SerializedName

/**
 * POJO for battery measurements that are serialized to JSON.
 */
internal data class BatteryMeasurement(
    @SerializedName("ts") val timestamp: Long,
    @SerializedName("v") val value: Float
)
