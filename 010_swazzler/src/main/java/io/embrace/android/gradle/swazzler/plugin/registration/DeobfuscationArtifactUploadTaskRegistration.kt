package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal.VariantExtension
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationMappingCompressionTask
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationMappingUploadTask
import io.embrace.android.gradle.swazzler.plugin.task.registerTask
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.GradleUtils
import io.embrace.android.gradle.swazzler.util.checkNotNull
import java.io.File
import java.util.function.BiFunction
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Class that registers all of the tasks involved in uploading the mapping.txt file (for Proguard
 * or R8) to the server. It involves 2 tasks:
 *
 * 1. DeobfuscationMappingCompressionTask: Compresses mapping.txt
 *
 * 2. DeobfuscationMappingUploadTask: Uploads the compressed file to the server
 */
class DeobfuscationArtifactUploadTaskRegistration(val project: Project) :
    Action<ApplicationVariant> {

    private val logger: Logger<*> = Logger.newLogger(DeobfuscationArtifactUploadTaskRegistration::class.java)
    /**
     * Looked up once when the object is built, so the internal extension must already be added to
     * the project before this registration is constructed.
     */
    private val embraceExtensionInternal: EmbraceExtensionInternal = checkNotNull(project.extensions.findByType(
        EmbraceExtensionInternal::class.java))

    override fun execute(variant: ApplicationVariant) {
        // A second execute for a variant that already has an upload task returns here, so
        // duplicate tasks are not registered.
        if (isTaskRegistered(project,
                "deobfuscationMappingUploadTask",
                variant.name)) {
            logger.info("Deobfuscation artifact upload task found for variant ${variant.name} " +
                    "in the task graph. Skipping task registration.")
            return
        }

        logger.info("Starting to register DeobfuscationArtifactUploadTask")

        // Task names embed the capitalized variant, e.g. "freeRelease" becomes "FreeRelease",
        // giving "minifyFreeReleaseWithR8".
        val variantCapitalized = StringUtils.capitalize(variant.name)
        logger.debug("variant=$variantCapitalized")

        // We catch any possible Gradle native tasks that run before ours and then schedule our tasks to run
        // after in their `finalizedBy`.
        // For versions of new AGP (3.6+) the obfuscation tasks are now referred to as "minify".
        val nativeObfuscationTask = run {
            // Candidates are tried in a fixed order: Proguard before 3.6, Proguard 3.6+, R8 before
            // 3.6, R8 3.6+. The first one registered is used, so if a Proguard task exists, the R8
            // names are never checked. Example:
            // "transformClassesAndResourcesWithProguardForFreeRelease".
            val proguardTaskPre36 = tryGetTaskProvider(
                project,
                String.format("transformClassesAndResourcesWith%sFor%s",
                    "Proguard",
                    variantCapitalized))

            if (isTaskRegistered(proguardTaskPre36)) {
                logger.info("proguardTaskPre36 task was found")
                return@run proguardTaskPre36
            }

            // Newer naming puts the variant first and the tool last, e.g.
            // "minifyFreeReleaseWithProguard".
            val proguardTask36 = tryGetTaskProvider(
                project,
                String.format("minify%sWith%s", variantCapitalized, "Proguard"))

            if (isTaskRegistered(proguardTask36)) {
                logger.info("proguardTask36 task was found")
                return@run proguardTask36
            }

            val r8TaskPre36 = tryGetTaskProvider(
                project,
                String.format("transformClassesAndResourcesWith%sFor%s", "R8", variantCapitalized))

            if (isTaskRegistered(r8TaskPre36)) {
                logger.info("r8TaskPre36 task was found")
                return@run r8TaskPre36
            }

            val r8Task36 = tryGetTaskProvider(
                project,
                String.format("minify%sWith%s", variantCapitalized, "R8"))

            if (isTaskRegistered(r8Task36)) {
                logger.info("r8Task36 task was found")
                return@run r8Task36
            }

            logger.info("No native obfuscation task was found")
            // A null result makes execute skip registration and only log at debug level.
            return@run null
        }

        if (nativeObfuscationTask != null) {
            configureDeobfuscationTasks(nativeObfuscationTask, variant)
            logger.debug("Successfully registered DeobfuscationArtifactUploadTask")
        } else {
            logger.debug("Missing dependent Gradle task(s). Skipping registration of Gradle task: " +
                    "{name=deobfuscationMappingCompressionTask, variant=${variant.name}}.")
        }
    }

    /**
     * The compression task is registered before the upload task because the upload task's input is
     * mapped from the compression task's provider. Hooking finalizedBy comes last, once both
     * providers exist.
     */
    private fun configureDeobfuscationTasks(nativeObfuscationTask: TaskProvider<Task>,
                                            variant: ApplicationVariant) {
        logger.debug("About to configure Deobfuscation Artifact upload task")
        // Set up compression task
        val deobfuscationMappingCompressionTask = registerTask(
            project,
            "deobfuscationMappingCompressionTask",
            DeobfuscationMappingCompressionTask::class.java,
            variant,
            (embraceExtensionInternal.variants.getByName(variant.name) as VariantExtension)
                .sentryVariantData,
            object : Action<DeobfuscationMappingCompressionTask> {
                override fun execute(task: DeobfuscationMappingCompressionTask) {
                    val variantInfo =
                        embraceExtensionInternal.variants.getByName(variant.name) as VariantExtension
                    // The relative path from getRelativeMappingFilePath is resolved against the
                    // build directory, so it changes if the build directory is moved.
                    val fullMappingFilePath: Provider<Directory> =
                        project.layout.buildDirectory.dir(getRelativeMappingFilePath(variantInfo))

                    // Retrieve manually the default mapping file set by native obfuscation task
                    val mappingFile: Provider<File> = GradleUtils.zip(
                        { project.objects.listProperty(Any::class.java) },
                        nativeObfuscationTask,
                        fullMappingFilePath,
                        BiFunction { obfuscationTask, mappingFile ->
                            obfuscationTask.outputs.files.filter { it.path == mappingFile.asFile.path }.singleFile
                        })

                    GradleCompatibilityHelper.fileProvider(
                        task.originalMappingFile, project.layout, mappingFile)
                    // Only a convention, so a build script can still redirect the compressed file.
                    // The default sits under a per-variant folder and keeps the mapping.txt name.
                    task.compressedMappingFile.convention(
                        project.layout.buildDirectory.file(
                            "outputs/embrace/mapping/compressed/${variantInfo.name}/mapping.txt"))
                }
            })
        logger.info("Successfully registered Gradle task: " +
                "{name=${deobfuscationMappingCompressionTask.name}, variant=${variant.name}}.")

        // Set up upload task
        val deobfuscationMappingUploadTask = registerTask(
            project,
            "deobfuscationMappingUploadTask",
            DeobfuscationMappingUploadTask::class.java,
            variant,
            (embraceExtensionInternal.variants.getByName(variant.name) as VariantExtension)
                .sentryVariantData,
            object : Action<DeobfuscationMappingUploadTask> {
                override fun execute(task: DeobfuscationMappingUploadTask) {
                    val variantInfo =
                        embraceExtensionInternal.variants.getByName(variant.name) as VariantExtension

                    // These Gradle lazy properties will not be evaluated until execution time
                    task.apiToken.set(embraceExtensionInternal.apiToken)
                    // Unlike apiToken, which comes from the top-level extension, appId and buildId
                    // come from the per-variant extension. This lets variants upload to different
                    // apps.
                    task.appId.set(variantInfo.appId)
                    task.buildId.set(variantInfo.buildId)

                    // The endpoint path is appended directly to the configured host with no
                    // separator added. The debug log inside map runs only when the provider is
                    // evaluated, not during configuration.
                    task.urlSymbolUpload.set(embraceExtensionInternal.symbolStoreHostUrl.map { url ->
                        val fullUrl = "$url${EmbraceEndpoint.PROGUARD.url}"
                        logger.debug("Deobfuscation upload task registration, urlSymbolUpload=$fullUrl")
                        fullUrl
                    })

                    // The upload input is derived from the compression task's
                    // compressedMappingFile, so both tasks agree on one location even when the
                    // convention is overridden.
                    GradleCompatibilityHelper.fileProvider(
                        task.compressedMappingFile,
                        project.layout,
                        deobfuscationMappingCompressionTask.map {
                            it.compressedMappingFile.asFile.get()
                        })
                }
            })

        nativeObfuscationTask.configure(object : Action<Task> {
            override fun execute(task: Task) {
                logger.debug("Starting to configure task=${task.name}")
                task.finalizedBy(deobfuscationMappingUploadTask)
                logger.debug("Task=${task.name} now is finalizedBy ${deobfuscationMappingUploadTask.name}")
            }
        })
        logger.info("Successfully registered Gradle task: " +
                "{name=${deobfuscationMappingUploadTask.name}, variant=${variant.name}}.")
    }

    /**
     * With AGP 3.6+, variant "freeRelease" maps to "outputs/mapping/freeRelease/mapping.txt".
     * Older versions nest by flavor then build type: flavor "free" and build type "release" give
     * "outputs/mapping/free/release/mapping.txt".
     */
    internal fun getRelativeMappingFilePath(variantInfo: VariantExtension): String {
        return if (AgpVersion.isAtLeast(AgpVersion.AGP_3_6_0)) {
            "outputs/mapping/${variantInfo.name}/mapping.txt"
        } else {
            val flavorName = variantInfo.flavorName.getOrNull()
            val buildTypeName = variantInfo.buildTypeName.getOrNull()

            // A null or blank flavor drops the flavor folder, e.g. build type "release" alone
            // gives "outputs/mapping/release/mapping.txt".
            val mappingFileFolder = when (flavorName.isNullOrBlank()) {
                true -> buildTypeName
                false -> "$flavorName/$buildTypeName"
            }

            "outputs/mapping/$mappingFileFolder/mapping.txt"
        }
    }

}

private const val TOOL_R8 = "R8"
private const val TOOL_PROGUARD = "Proguard"
/**
 * The pre-3.6 pattern takes the tool then the variant. The 3.6 pattern takes the variant then the
 * tool, matching the order of arguments in execute.
 */
private const val OBFUSCATION_TASK_PRE_36 = "transformClassesAndResourcesWith%sFor%s"
private const val OBFUSCATION_TASK_36 = "minify%sWith%s"

const val FILE_NAME_MAPPING_TXT = "mapping.txt"
