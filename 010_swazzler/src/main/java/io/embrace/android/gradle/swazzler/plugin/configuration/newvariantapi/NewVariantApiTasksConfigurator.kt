/*
 * Registers Embrace build tasks for each Android variant through the Android Gradle plugin's newer
 * variant API. configureTasks hooks onVariants, records each Variant by name, and then passes a
 * compacted copy to the inherited onVariant. The overridden hooks receive only that compacted
 * data, so they look the full Variant up again by name. This lookup works only for variants
 * already recorded here. Most hooks attach a task's output directory to the variant's generated
 * resource sources.
 */
package io.embrace.android.gradle.swazzler.plugin.configuration.newvariantapi

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.configuration.TasksConfigurator
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.reactnative.EmbraceRnSourcemapGeneratorTask
import io.embrace.android.gradle.swazzler.plugin.reactnative.EmbraceRnSourcemapGeneratorTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourceInjectionTask
import io.embrace.android.gradle.swazzler.util.AgpUtils
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

internal class NewVariantApiTasksConfigurator(
    project: Project,
    buildIdProvider: Provider<BuildIdProvider>,
    variantConfigurationBuilder: VariantConfigurationBuilder,
    config: Config,
    variantConfigurationsListProperty: ListProperty<VariantConfiguration>,
) : TasksConfigurator(
        project,
        buildIdProvider,
        variantConfigurationBuilder,
        config,
        variantConfigurationsListProperty,
    ) {
    /**
     * The constructor parameter is kept as a field because init and configureTasks both need it.
     */
    private val project: Project = project
    private val logger = Logger.newLogger(NewVariantApiTasksConfigurator::class.java)
    private val rnSourcemapGeneratorTaskRegistration: EmbraceRnSourcemapGeneratorTaskRegistration

    init {
        // requireNotNull throws IllegalArgumentException when no EmbraceExtensionInternal is
        // registered, so construction fails unless that extension exists first.
        val embraceExtensionInternal = requireNotNull(this.project.extensions.findByType(EmbraceExtensionInternal::class.java))
        this.rnSourcemapGeneratorTaskRegistration = EmbraceRnSourcemapGeneratorTaskRegistration(this.project, embraceExtensionInternal)
    }

    // We store the built variants for the new API, so that we can later register tasks generating resources
    private val variantsForNewApi = mutableMapOf<String, Variant>()

    override fun configureTasks() {
        GradleCompatibilityHelper.androidComponents(project).onVariants { variant: Variant ->
            logger.info("Configuring variant=${variant.name}")
            // The variant is stored before onVariant runs, so any hook reached from there can
            // already find it. A second variant with the same name replaces the first.
            variantsForNewApi[variant.name] = variant
            onVariant(AndroidCompactedVariantData.from(variant))
        }
    }

    override fun configureResourceInjectionTask(
        variant: AndroidCompactedVariantData,
        resourceInjectionTask: TaskProvider<ResourceInjectionTask>,
    ) {
        // When the variant has no res sources, the safe call skips this and the injection task's
        // directory is never attached.
        getNewVariantFor(variant).sources.res?.addGeneratedSourceDirectory(
            resourceInjectionTask,
            ResourceInjectionTask::generatedEmbraceResourcesDirectory,
        )
    }

    override fun fetchDeobfuscationMappingFile(
        variant: AndroidCompactedVariantData,
        nativeObfuscationTask: TaskProvider<Task>,
    ): Provider<File> {
        // A Dexguard build uses the inherited lookup instead of the variant's mapping artifact.
        return if (AgpUtils.isDexguard(nativeObfuscationTask)) {
            logger.info("This app is using Dexguard. We will fetch mapping file the old way")
            super.fetchDeobfuscationMappingFile(variant, nativeObfuscationTask)
        } else {
            // The artifact provider is mapped lazily from its file to a java.io.File, so nothing
            // is resolved until a consumer reads it.
            getNewVariantFor(variant).artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE).map { it.asFile }
        }
    }

    override fun configureRNSourcemapGeneratorTask(variant: AndroidCompactedVariantData) {
        // A null result from registration means no sourcemap task exists, and nothing is attached.
        this.rnSourcemapGeneratorTaskRegistration.execute(variant)?.let { taskProvider ->
            getNewVariantFor(variant).sources.res?.addGeneratedSourceDirectory(
                taskProvider,
                EmbraceRnSourcemapGeneratorTask::generatedEmbraceResourcesDirectory,
            )
        }
    }

    override fun configureNdkUploadTask(
        ndkUploadTask: TaskProvider<NdkUploadTask>,
        variant: AndroidCompactedVariantData,
    ) {
        // The NDK upload task's generated directory becomes a res source, so its output joins the
        // variant's resources.
        getNewVariantFor(variant).sources.res?.addGeneratedSourceDirectory(
            ndkUploadTask,
            NdkUploadTask::generatedEmbraceResourcesDirectory,
        )
    }

    /**
     * Throws SwazzlerException for any variant name that configureTasks has not recorded, rather
     * than returning null to the callers above.
     */
    private fun getNewVariantFor(variant: AndroidCompactedVariantData): Variant {
        return variantsForNewApi[variant.name] ?: throw SwazzlerException(
            "New variant is null when trying to configure a task, for variant=${variant.name}",
        )
    }
}
