/*
 * Registers the deprecated dependency resolver as a Gradle build listener when the extension
 * allows dependency injection, and otherwise only logs a warning so the build continues without
 * it.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency.olddependencymanager

import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Project

/**
 * Registers the dependency resolver as a build listener unless dependency injection is disabled.
 */
@Deprecated("Prefer to use DependenciesInstaller")
fun Project.registerOldDependencyManager(swazzlerExtension: SwazzlerExtension) {
    // Gradle's Property.get() throws if no value or convention is set, so the flag must be
    // configured before this runs.
    if (!swazzlerExtension.disableDependencyInjection.get()) {
        logger.debug("Registering dependencies resolver.")
        // The listener goes on the whole Gradle invocation and is given this project and its
        // extension.
        project.gradle.addListener(DependencyManager(project, swazzlerExtension))
        logger.debug("Successfully registered dependencies resolver.")
    } else {
        logger.warn(
            "Dependencies resolver will not be registered because dependency injection is disabled.\n" +
                "Please note that this could bring up problems at runtime because of missing dependencies. " +
                "If this happens, please try removing the \"disableDependencyInjection\" property, " +
                "or manually add missing dependencies in the dependencies {} block of your module-level build.gradle.",
        )
    }
}
