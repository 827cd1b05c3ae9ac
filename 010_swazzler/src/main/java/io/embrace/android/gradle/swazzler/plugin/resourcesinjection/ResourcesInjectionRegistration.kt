/*
 * Wires one ResourceInjectionTask per Android variant: register finds that variant's Embrace
 * settings by its name and copies them into the task's inputs and output directory, then logs and
 * returns the task provider. The Embrace extension must already be on the project when this class
 * is built, since it is looked up in the constructor.
 */
package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.registerTask
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

/** Registers the resources Embrace Gradle tasks. */
internal class ResourcesInjectionRegistration(private val project: Project) {
    /**
     * Throws IllegalStateException at construction if no EmbraceExtensionInternal is registered.
     */
    private val embraceExtensionInternal =
        project.extensions.findByType(EmbraceExtensionInternal::class.java)
            ?: throw IllegalStateException("Required value was null.")
    private val logger = Logger.newLogger(ResourcesInjectionRegistration::class.java)

    /** Registers Embrace's resource injection task with the Gradle configuration phase. */
    fun register(variant: AndroidCompactedVariantData): TaskProvider<ResourceInjectionTask> {
        val variantExt = embraceExtensionInternal.variants.getByName(variant.name)
        // appId, flavorName and sdkConfig are optional task inputs and may stay absent; the other
        // values must be set by the time the task runs, since it reads them with get().
        val resourceInjectionTaskProvider: TaskProvider<ResourceInjectionTask> =
            project.registerTask(ResourceInjectionTask.NAME, ResourceInjectionTask::class.java, variant) { task ->
                task.ndkEnabled.set(variantExt.ndkEnabled)
                task.appId.set(variantExt.appId)
                task.flavorName.set(variantExt.flavorName)
                task.sdkConfig.set(variantExt.sdkConfig)
                task.buildTypeName.set(variantExt.buildTypeName)
                task.buildId.set(variantExt.buildId)
                task.generatedEmbraceResourcesDirectory.set(variantExt.embraceGeneratedResourcesForResourceInjectionPath)
            }

        logger.info("Successfully registered Gradle task: {name=${resourceInjectionTaskProvider.name}, variant=${variant.name}}.")

        return resourceInjectionTaskProvider
    }
}
