package io.embrace.android.gradle.swazzler.plugin.configuration.oldvariantapi

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.instrumentation.config.model.VariantConfig
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.configuration.TasksConfigurator
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.reactnative.EmbraceRnSourcemapGeneratorTaskRegistration
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Handles the configuration of tasks for variants using the <c>com.android.build.gradle.api.ApplicationVariant</c> API,
 * which is deprecated.
 *
 * <p/>
 * The usage of this API should not be implemented for new functionality, and should be removed whenever possible.
 */
@Suppress("DEPRECATION")
internal class OldVariantApiTasksConfigurator(
    private val project: Project,
    buildIdProvider: Provider<BuildIdProvider>,
    variantConfigurationBuilder: VariantConfigurationBuilder,
    config: Config,
    variantConfigurationsListProperty: ListProperty<VariantConfig>
) : TasksConfigurator(
    project,
    buildIdProvider,
    variantConfigurationBuilder,
    config,
    variantConfigurationsListProperty
) {

    private val logger = Logger.newLogger(OldVariantApiTasksConfigurator::class.java)

    /**
     * Needed to keep app variants so we can interact with their apis.
     */
    private val variantsForOldApi = mutableMapOf<String, ApplicationVariant>()

    /**
     * The extension lookup runs when this configurator is constructed, so EmbraceExtensionInternal
     * must already be registered on the project by then, or the non-null assertion throws.
     */
    private val rnSourcemapGeneratorTaskRegistration: EmbraceRnSourcemapGeneratorTaskRegistration =
        EmbraceRnSourcemapGeneratorTaskRegistration(
            project,
            project.extensions.findByType(
                EmbraceExtensionInternal::class.java
            )!!
        )

    /**
     * For each variant configured, keep it for later use and configure its tasks.
     */
    @Suppress("DEPRECATION")
    override fun configureTasks() {
        // The cast fails with an exception when the project's android extension is missing or is
        // not an AppExtension, so only application projects can reach the variant loop.
        val androidExtension = project.properties["android"] as AppExtension
        // support for com.android.build.gradle.api.ApplicationVariant "old" API, which is deprecated
        androidExtension.applicationVariants.configureEach { variant ->
            logger.info("Configuring variant=${variant.name}")
            // The configure task overrides below find the variant by name through
            // getOldVariantFor, so it is stored before onVariant passes it on.
            variantsForOldApi[variant.name] = variant
            onVariant(AndroidCompactedVariantData.from(variant))
        }
    }

    /**
     * we need to create and wire our own RN source map generator and its resources folder to the old variant api
     *
     * we do this only if the registration provides a task
     */
    override fun configureRNSourcemapGeneratorTask(variant: AndroidCompactedVariantData) {
        // When the registration returns no task provider, nothing is wired and no resource folder
        // is registered for this variant.
        rnSourcemapGeneratorTaskRegistration.execute(variant)?.let { rnSourceMapGeneratorTaskProvider ->
            getOldVariantFor(variant)
                .registerGeneratedResFolders(
                    project.files(
                        rnSourceMapGeneratorTaskProvider.flatMap {
                            // flatMap keeps the directory lazy, and the file collection carries
                            // the dependency on the generator task, so the task runs before the
                            // variant consumes its resources.
                            it.generatedEmbraceResourcesDirectory
                        }
                    )
                )
        }
    }

    /**
     * Registers the NDK upload task's output directory as generated resources of the old variant;
     * building the collection from the task provider makes resource processing depend on that
     * task.
     */
    override fun configureNdkUploadTask(
        ndkUploadTask: TaskProvider<NdkUploadTask>,
        variant: AndroidCompactedVariantData
    ) {
        // Configura tarefa de Upload de Symbol NDK
        getOldVariantFor(variant)
            .registerGeneratedResFolders(
                project
                    .objects
                    .fileCollection()
                    .from(ndkUploadTask.flatMap { it.generatedEmbraceResourcesDirectory })
            )
    }

    /**
     * Throws SwazzlerException when configureTasks has stored no variant under this name.
     */
    private fun getOldVariantFor(variant: AndroidCompactedVariantData) =
        variantsForOldApi[variant.name]
            ?: throw SwazzlerException("Old variant is null when trying to configure a task, for variant=${variant.name}")
}
