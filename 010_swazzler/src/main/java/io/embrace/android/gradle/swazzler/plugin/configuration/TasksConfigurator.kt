/*
 * Sets up per-variant plugin state and registers the plugin's Gradle tasks for an Android
 * application project. Subclasses implement configureTasks and the three abstract hooks, which
 * supply the wiring for resource injection, React Native sourcemap generation and NDK upload.
 * onVariant is the shared per-variant path: it records a build id and builds the variant
 * configuration. It then feeds that configuration into EmbraceExtensionInternal through a chain of
 * configure actions and appends it to the shared list property. Last, it registers tasks, skipping
 * all upload-related ones when mapping file upload is disabled; several registrations wait for
 * afterEvaluate.
 */
package io.embrace.android.gradle.swazzler.plugin.configuration

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilder
import io.embrace.android.gradle.swazzler.plugin.isUploadMappingFilesDisabled
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.deobfuscation.DeobfuscationArtifactUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.deobfuscation.DeobfuscationNativeTaskFetcher
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.extension.utils.BuildIdToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ConfigToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantDataToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.il2cpp.Il2CppUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourceInjectionTask
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourcesInjectionRegistration
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.ReactNativeUtils
import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.Transformer
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * The constructor arguments are shared by every variant; variantConfigurationsListProperty gains
 * one VariantConfiguration provider for each onVariant call.
 */
@Suppress("UnstableApiUsage")
abstract class TasksConfigurator(
    private val project: Project,
    private val buildIdProvider: Provider<BuildIdProvider>,
    private val variantConfigurationBuilder: VariantConfigurationBuilder,
    private val config: Config,
    private val variantConfigurationsListProperty: ListProperty<VariantConfiguration>
) {

    private val logger: Logger<TasksConfigurator> = Logger.newLogger(TasksConfigurator::class.java)

    /**
     * Implementations decide which variants exist and when; onVariant is the protected per-variant
     * step available to them.
     */
    abstract fun configureTasks()

    /**
     * Receives the provider returned by ResourcesInjectionRegistration.register, so the task is
     * already registered when this hook runs.
     */
    protected abstract fun configureResourceInjectionTask(
        variant: AndroidCompactedVariantData,
        resourceInjectionTask: TaskProvider<ResourceInjectionTask>
    )

    /**
     * Runs inside afterEvaluate, and only when the project is detected as React Native and mapping
     * upload is not disabled.
     */
    protected abstract fun configureRNSourcemapGeneratorTask(variant: AndroidCompactedVariantData)

    /**
     * Called only when NdkUploadTaskRegistration.execute returns a non-null provider.
     */
    protected abstract fun configureNdkUploadTask(ndkUploadTask: TaskProvider<NdkUploadTask>, variant: AndroidCompactedVariantData)

    /**
     * Read at construction, so the Android application extension must already exist under the name
     * "android"; otherwise the cast throws.
     */
    private val androidExtension: AppExtension = project.properties["android"] as AppExtension

    /**
     * checkNotNull throws IllegalStateException if this extension has not been added to the
     * project before this class is created.
     */
    private val swazzlerExtension = checkNotNull(project.extensions.findByType(SwazzlerExtension::class.java))

    private val embraceExtensionInternal = checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))

    private val testCheckpointsExtension = checkNotNull(project.extensions.findByType(TestCheckpointsExtension::class.java))

    private val resourcesInjectionRegistration = ResourcesInjectionRegistration(project)

    private val il2cppTaskRegistration = Il2CppUploadTaskRegistration(project, embraceExtensionInternal)

    /**
     * The test checkpoints value is resolved once, here, and shared by every NDK task
     * registration.
     */
    private val ndkUploadTaskRegistration = NdkUploadTaskRegistration(project, testCheckpointsExtension.testCheckpoints.get())

    /**
     * Builds a lazy provider for the mapping file produced by the given task; nothing is searched
     * until the provider is queried. The method is open, so subclasses may change how the file is
     * located.
     */
    open fun fetchDeobfuscationMappingFile(
        variant: AndroidCompactedVariantData,
        nativeObfuscationTask: TaskProvider<Task>
    ): Provider<File> = nativeObfuscationTask.flatMap(
        // anonymous objects instead of lambdas so the configuration cache can be restored
        object : Transformer<Provider<File>, Task> {
            override fun transform(task: Task): Provider<File> {
                // Walks every output of the task, including files inside output directories, and
                // keeps only files named exactly mapping.txt.
                return task.outputs.files.asFileTree.filter { file ->
                    file.name == "mapping.txt"
                }.elements.map(
                    object : Transformer<File?, Set<FileSystemLocation>> {
                        override fun transform(fileSet: Set<FileSystemLocation>): File? {
                            // With several matches, the first in set iteration order wins; with
                            // none, null is returned and the resulting provider has no value.
                            return fileSet.firstOrNull()?.asFile
                        }
                    }
                )
            }
        }
    )

    protected fun onVariant(variant: AndroidCompactedVariantData) {
        logger.info("Configuring variant=${variant.name}")
        logger.debug("Adding buildId for variant=${variant.name}")
        // get() resolves the shared build id provider during configuration, so this variant's id
        // is added before any configure action reads it.
        buildIdProvider.get().addBuildIdFor(variant.name)
        // The result is a Provider; it is passed both to the extension configure actions and to
        // the shared list below.
        val variantConfiguration = variantConfigurationBuilder.buildVariantConfiguration(variant)
        configureEmbraceExtensionInternalForVariant(
            variant = variant,
            variantConfigurationProvider = variantConfiguration,
            buildIdProvider = buildIdProvider,
            config = config,
            androidExtension = androidExtension,
            project = project,
            swazzlerExtension = swazzlerExtension
        )
        // Goes through the compatibility helper rather than calling add directly on the
        // ListProperty.
        GradleCompatibilityHelper.add(variantConfigurationsListProperty, variantConfiguration)
        logger.debug("About to register resource injection task for variant=${variant.name}")
        // Resource injection is registered for every variant, independent of the upload flag
        // checked next.
        registerResourceInjectionTask(variant)
        if (isUploadMappingFilesDisabled(project)) {
            logger.info("embrace.disableMappingFileUpload was set to true - skipping registration of upload tasks.")
        } else {
            logger.debug("About to register deobfuscation task for variant=${variant.name}")
            registerDeobfuscationUploadTask(variant)
            logger.debug("About to register react native sourcemap generator task for variant=${variant.name}")
            registerRNTask(variant)
            logger.debug("About to register Ndk upload task for variant=${variant.name}")
            registerNdkUploadTask(variant)
            logger.debug("About to register IL2cpp task for variant=${variant.name}")
            registerIl2cppUploadTask(variant)
        }
        logger.info("Successfully configured variant=${variant.name}")
    }

    private fun registerRNTask(variant: AndroidCompactedVariantData) {
        if (ReactNativeUtils.isReactNative(project.layout)) {
            logger.info("This is a RN project. Will register embrace RN tasks")
            // Deferred so the hook runs once the project's build script has been fully evaluated.
            project.afterEvaluate {
                configureRNSourcemapGeneratorTask(variant)
            }
        } else {
            logger.info("Not a RN project")
        }
    }

    private fun registerResourceInjectionTask(
        variant: AndroidCompactedVariantData,
    ) {
        configureResourceInjectionTask(variant, resourcesInjectionRegistration.register(variant))
    }

    private fun configureEmbraceExtensionInternalForVariant(
        variant: AndroidCompactedVariantData,
        variantConfigurationProvider: Provider<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        config: Config,
        androidExtension: AppExtension,
        project: Project,
        swazzlerExtension: SwazzlerExtension
    ) {
        // Each configure call applies its action to the same EmbraceExtensionInternal instance, in
        // the order written. VariantSmartConfigurationToEmbraceExtensionInternal runs last, so it
        // acts after the variant, build id and config values have been applied.
        with(project.extensions) {
            configure(
                EmbraceExtensionInternal::class.java,
                VariantConfigurationToEmbraceExtensionInternal(
                    variant.name,
                    variantConfigurationProvider,
                    project.objects,
                    project.providers
                )
            )
            configure(
                EmbraceExtensionInternal::class.java,
                VariantDataToEmbraceExtensionInternal(
                    variant.name,
                    variant,
                    project.layout.buildDirectory,
                    project.objects
                )
            )
            configure(
                EmbraceExtensionInternal::class.java,
                BuildIdToEmbraceExtensionInternal(
                    variant.name,
                    buildIdProvider,
                    project.objects,
                    project.providers
                )
            )
            // The only action that is not keyed by variant name; it is applied again on every
            // onVariant call.
            configure(
                EmbraceExtensionInternal::class.java,
                ConfigToEmbraceExtensionInternal(config)
            )
            configure(
                EmbraceExtensionInternal::class.java,
                VariantSmartConfigurationToEmbraceExtensionInternal(
                    variantConfigurationProvider,
                    variant,
                    androidExtension,
                    project,
                    swazzlerExtension
                )
            )
        }
    }

    private fun registerIl2cppUploadTask(
        variant: AndroidCompactedVariantData
    ) {
        il2cppTaskRegistration.register(variant)
    }

    private fun registerDeobfuscationUploadTask(
        variant: AndroidCompactedVariantData
    ) {
        project.afterEvaluate {
            val deobfuscationNativeTaskFetcher = DeobfuscationNativeTaskFetcher(project)
            val nativeObfuscationTasks =
                deobfuscationNativeTaskFetcher.fetchNativeTasks(
                    variant
                )

            if (nativeObfuscationTasks.isNullOrEmpty()) {
                logger.debug("Missing dependent obfuscation task(s). Skipping registration of embrace deobfuscation taskGradle task for variant=${variant.name}.")
                return@afterEvaluate
            }

            logger.debug("Native obfuscation tasks found.")

            for (nativeTask in nativeObfuscationTasks) {
                if (nativeTask != null) {
                    val deobfuscationArtifactUploadTaskRegistration =
                        DeobfuscationArtifactUploadTaskRegistration(
                            project = project,
                            nativeObfuscationTaskProvider = nativeTask,
                            deobfuscationMappingFileProvider = fetchDeobfuscationMappingFile(variant, nativeTask)
                        )
                    deobfuscationArtifactUploadTaskRegistration.register(variant)
                }
            }
            logger.info("Successfully registered embrace deobfuscation task.")
        }
    }

    private fun registerNdkUploadTask(
        variant: AndroidCompactedVariantData
    ) {
        // A null result means no NDK upload task was registered for this variant, and the subclass
        // hook is then skipped.
        val ndkUploadTask = ndkUploadTaskRegistration.execute(variant)

        ndkUploadTask?.let {
            configureNdkUploadTask(it, variant)
        }
    }
}
