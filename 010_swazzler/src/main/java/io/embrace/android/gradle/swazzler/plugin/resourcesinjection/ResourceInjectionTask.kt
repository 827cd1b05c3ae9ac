package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.plugin.configuration.newvariantapi.ResourcesGenerator
import java.io.IOException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory

/** Injects Embrace resources into the generated resources' directory. */
internal open class ResourceInjectionTask : GradleTask(), ResourcesGenerator {
    companion object {
        /** Name of Gradle task. */
        const val NAME = "injectEmbraceResources"
    }

    /** Output directory where generated Embrace resources will be output to. */
    @get:OutputDirectory
    override val generatedEmbraceResourcesDirectory: DirectoryProperty = objects.directoryProperty()

    /** The build identifier. */
    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    /** The Embrace app ID for this app. */
    @get:Input
    @Optional
    val appId: Property<String> = objects.property(String::class.java)

    /** Whether NDK is enabled for this variant. */
    @get:Input
    val ndkEnabled: Property<Boolean> = objects.property(Boolean::class.java)

    /** SDK configuration for this variant. */
    @get:Input
    @Optional
    val sdkConfig: Property<String> = objects.property(String::class.java)

    /** The build type name for this variant. */
    @get:Input
    val buildTypeName: Property<String> = objects.property(String::class.java)

    /** The flavor name for this variant. */
    @get:Input
    @Optional
    val flavorName: Property<String> = objects.property(String::class.java)

    override fun onRun() {
        try {
            val injector = ResourceInjector()
            // Required inputs are read with get(), which fails if unset, while appId, sdkConfig
            // and flavorName use orNull and pass null into the configuration.
            val config =
                Configuration(
                    appId = appId.orNull,
                    ndkEnabled = ndkEnabled.get(),
                    sdkConfig = sdkConfig.orNull,
                    buildTypeName = buildTypeName.get(),
                    flavorName = flavorName.orNull,
                    buildId = buildId.get(),
                )
            // The output directory must be set before the task runs, because asFile.get() fails
            // when it is unset.
            injector.writeBuildInfoFile(generatedEmbraceResourcesDirectory.asFile.get(), config)
        } catch (ex: IOException) {
            onException(ex)
            // Only IOException is handled here. It is reported through onException, then rethrown
            // as TaskException so the build fails. Other exceptions propagate unchanged.
            throw TaskException(message = "The build info file generation failed.", cause = ex)
        }
    }
}
