/*
 * Gradle component metadata rule that adds the Embrace dependency, named by
 * gradleShortNomenclature(), to every variant of a matched component, but only when
 * isDependencySupported accepts that component's version. Otherwise it logs a warning and leaves
 * the metadata unchanged. Subclasses supply the metadata and the version check.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.artifacts.CacheableRule
import org.gradle.api.artifacts.ComponentMetadataContext
import org.gradle.api.artifacts.ComponentMetadataRule

/**
 * Exposes common APIs to Gradle Dependencies Auto Injection.
 */
@CacheableRule
internal abstract class BaseInstallDependencyStrategy : ComponentMetadataRule {

    private val logger = Logger.newLogger(BaseInstallDependencyStrategy::class.java)

    protected abstract val embraceDependencyMetadata: EmbraceDependencyMetadata
    abstract fun isDependencySupported(version: String): Boolean

    override fun execute(metadataContext: ComponentMetadataContext) {
        val componentMetadataDetails = metadataContext.details
        val dependencyDetails = componentMetadataDetails.id

        with(metadataContext) {
            val dependencyVersion = dependencyDetails.version

            // The version check runs before any variant is touched, so an unsupported version
            // returns early and gets no added dependency at all.
            if (!isDependencySupported(dependencyVersion)) {
                logger.warn("Will not add embrace dependency ${embraceDependencyMetadata.gradleShortNomenclature()} because we do not support ${dependencyDetails.group}:${dependencyDetails.name}:${dependencyDetails.version}")
                return
            }

            // allVariants applies the withDependencies block to each variant of the component, so
            // the added dependency shows up in all of them.
            details.allVariants {
                withDependencies {
                    add(
                        embraceDependencyMetadata.gradleShortNomenclature()
                    )
                    logger.info("Successfully added ${embraceDependencyMetadata.gradleShortNomenclature()} as a dependency")
                }
            }
        }
    }
}
