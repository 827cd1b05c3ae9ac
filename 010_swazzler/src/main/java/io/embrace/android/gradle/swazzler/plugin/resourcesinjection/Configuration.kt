package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

/**
 * The object wrapper with all the information needed
 * to generate build info resource.
 */
internal data class Configuration(
    val appId: String?,
    val ndkEnabled: Boolean,
    val sdkConfig: String?,
    val buildTypeName: String,
    val flavorName: String?,
    val buildId: String,
)
