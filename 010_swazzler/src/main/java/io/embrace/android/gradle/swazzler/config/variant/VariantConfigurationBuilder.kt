/*
 * Builds a variant's configuration provider: subclasses supply it through buildProvider, and
 * buildVariantConfiguration checks it holds a value, returning it or logging an error and throwing
 * SwazzlerException.
 */
package io.embrace.android.gradle.swazzler.config.variant

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.instrumentation.config.model.VariantConfig
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.provider.Provider

abstract class VariantConfigurationBuilder {
    private val logger = Logger.newLogger(VariantConfigurationBuilder::class.java)

    fun buildVariantConfiguration(variant: AndroidCompactedVariantData): Provider<VariantConfig> {
        logger.debug("About to build VariantConfiguration")
        val variantConfiguration = buildProvider(variant)
        // isPresent checks for a value now, so a missing configuration fails here rather than at a
        // later get().
        if (!variantConfiguration.isPresent) {
            val msg = "Unable to build VariantConfiguration for variant=" + variant.name
            logger.error(msg)
            throw SwazzlerException(msg)
        } else {
            logger.debug("VariantConfiguration successfully built for variant=" + variant.name)
            return variantConfiguration
        }
    }

    /**
     * An empty provider returned here makes buildVariantConfiguration throw.
     */
    protected abstract fun buildProvider(variant: AndroidCompactedVariantData): Provider<VariantConfig>
}
