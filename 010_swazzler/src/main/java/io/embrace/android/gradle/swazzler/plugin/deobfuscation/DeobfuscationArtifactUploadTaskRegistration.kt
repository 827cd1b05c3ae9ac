package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.CompressedFileUploadTask
import io.embrace.android.gradle.swazzler.plugin.FileCompressionTask
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.checkNotNull
import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

class DeobfuscationArtifactUploadTaskRegistration(
    private val project: Project,
    private val logger: Logger<DeobfuscationArtifactUploadTaskRegistration> =
        Logger.newLogger(DeobfuscationArtifactUploadTaskRegistration::class.java),
    private val nativeObfuscationTask: TaskProvider<Task>,
    private val mappingFile: Provider<File>
) {
    private val embraceExtensionInternal: EmbraceExtensionInternal =
        checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))
    fun register(variant: AndroidCompactedVariantData): TaskProvider<CompressedFileUploadTask> {
        logger.info("Starting to register embrace deobfuscation tasks")

        val fileCompressionTaskName =
            "$COMPRESS_TASK_NAME${PREFIX_NATIVE_TASK_NAME}${
                nativeObfuscationTask.name.replace(
                    variant.name,
                    "",
                    true
                )
            }${POSTFIX_NATIVE_TASK_NAME}"

        val uploadFileTaskName =
            "$UPLOAD_TASK_NAME${PREFIX_NATIVE_TASK_NAME}${
                nativeObfuscationTask.name.replace(
                    variant.name,
                    "",
                    true
                )
            }${POSTFIX_NATIVE_TASK_NAME}"


        val fileCompressionTask = project.registerTask(
            fileCompressionTaskName,
            FileCompressionTask::class.java,
            variant
        ) {
            // getByName throws if the extension has no variant entry with this name.
            val variantInfo =
                embraceExtensionInternal.variants.getByName(variant.name) as EmbraceExtensionInternal.VariantExtension
            // The compression input comes lazily from the mapping file provider passed at
            // construction.
            GradleCompatibilityHelper.fileProvider(originalFile, project.layout, mappingFile)
            compressedFile.convention(
                project.layout.buildDirectory.file("outputs/embrace/mapping/compressed/${variantInfo.name}/${nativeObfuscationTask.name}/mapping.txt")
            )
        }.also { provider ->
            logger.info("Successfully registered Gradle task: {name=${provider.name}, variant=${variant.name}}.")
        }

        val uploadFileTask = project.registerTask(
            uploadFileTaskName,
            CompressedFileUploadTask::class.java,
            variant
        ) {
            val variantInfo =
                embraceExtensionInternal.variants.getByName(variant.name) as EmbraceExtensionInternal.VariantExtension
            apiToken.set(variantInfo.apiToken)
            variantInfo.apply {
                this@registerTask.appId.set(appId)
                this@registerTask.buildId.set(buildId)
            }
            filename.set("mapping.txt")
            // The upload input is derived from the compression task's configured compressed file
            // and is null when that output is unset.
            GradleCompatibilityHelper.fileProvider(
                uploadFile,
                project.layout,
                fileCompressionTask.map { it.compressedFile.orNull?.asFile }
            )
        }

        nativeObfuscationTask.configure {
            logger.debug("Starting to configure task=$name")
            finalizedBy(uploadFileTask)
            logger.debug("Task=$name now is finalizedBy ${uploadFileTask.name}")
        }
        logger.info("Successfully registered Gradle task: {name=${uploadFileTask.name}, variant=${variant.name}}.")

        logger.debug("Successfully registered embrace deobfuscation tasks")
        // The upload task provider is returned; the compression task provider stays local.
        return uploadFileTask
    }

    companion object {
        const val COMPRESS_TASK_NAME = "deobfuscationMappingCompressionTask"
        const val UPLOAD_TASK_NAME = "deobfuscationMappingUploadTask"

        const val PREFIX_NATIVE_TASK_NAME = "For"
        const val POSTFIX_NATIVE_TASK_NAME = "OnVariant"
    }
}
