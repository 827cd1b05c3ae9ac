/*
 * Builds a lazily evaluated Gradle provider of a VariantConfig for one variant, for older Gradle
 * versions. The value is produced by VariantConfigurationFileBuildStrategy from the variant and
 * the project directory, so the config file is the only source here. The result may be null, and
 * each outcome is logged.
 */
package io.embrace.android.gradle.swazzler.config.variant

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.instrumentation.config.model.VariantConfig
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

internal class VariantConfigurationBuilderForOldGradle(
    private val projectDirectory: Directory,
    private val providerFactory: ProviderFactory
) : VariantConfigurationBuilder() {
    private val logger: Logger<VariantConfigurationBuilderForOldGradle> =
        Logger.newLogger(VariantConfigurationBuilderForOldGradle::class.java)

    override fun buildProvider(variant: AndroidCompactedVariantData): Provider<VariantConfig> {
        logger.debug("About to build VariantConfiguration provider for old gradle")

        return GradleCompatibilityHelper.forUseAtConfigurationTime(
            providerFactory.provider {
                val variantConfiguration =
                    VariantConfigurationFileBuildStrategy.build(variant, projectDirectory = projectDirectory)
                if (variantConfiguration != null) {
                    logger.debug("VariantConfiguration successfully built from config file")
                } else {
                    logger.debug("failed to build VariantConfiguration from config file")
                }
                // A null return leaves the provider with no value: get() then fails and orNull
                // yields null.
                return@provider variantConfiguration
            }
        )
    }
}
