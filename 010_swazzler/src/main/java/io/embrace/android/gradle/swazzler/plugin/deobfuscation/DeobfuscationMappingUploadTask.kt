package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.UploadFileParams
import io.embrace.android.gradle.swazzler.plugin.GradleUploadTask
import java.io.IOException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile

/**
 * Swazzler DeobfuscationMappingUploadTask uploads the compressed deobfuscation mapping file
 * to the Embrace server.
 */
open class DeobfuscationMappingUploadTask : GradleUploadTask() {

    /**
     * Because this is marked as an input file, Gradle tracks the file's contents for up-to-date
     * checks, so the file must exist when the task runs.
     */
    @get:InputFile
    val compressedMappingFile: RegularFileProperty = objects.fileProperty()

    /**
     * This is declared as a task input and is sent with the upload; the same value tags every log
     * line.
     */
    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)
    private val logger = Logger.newLogger(DeobfuscationMappingUploadTask::class.java)

    companion object {
        /** Name under which this task is registered. **/
        const val NAME = "deobfuscationMappingUploadTask"
    }

    override fun onRun() {
        uploadMappingFile()
    }

    @Throws(IOException::class)
    private fun uploadMappingFile() {
        val fileToUpload = compressedMappingFile.asFile.get()
        logger.info("Uploading deobfuscation symbol compressed mapping file {${fileToUpload.path}}")

        // The file is always sent under the fixed name "mapping.txt" to the PROGUARD endpoint,
        // whatever the local file is called.
        val uploadFileParams = UploadFileParams(
            EmbraceEndpoint.PROGUARD,
            appId.get(),
            apiToken.get(),
            fileToUpload,
            "mapping.txt",
            buildId.get()
        )

        val uploadResult = dependencyInjectionProvider.get().networkService.uploadFile(uploadFileParams)

        when (uploadResult) {
            is HttpCallResult.Success -> {
                logger.info(
                    "Deobfuscation symbols mapping file was successfully uploaded. " +
                        "\nVariant=${variantInfo.get().name} build_id=${buildId.get()} \n"
                )
            }
            is HttpCallResult.Failure -> {
                // In the Failure case a status code and an error message are available, but no
                // exception is reported.
                logger.warn(
                    "Failed to upload deobfuscation symbols mapping file. " +
                        "\nVariant=${variantInfo.get().name} build_id=${buildId.get()}. " +
                        "\nStatus=${uploadResult.code} Error=${uploadResult.errorMessage} \n"
                )
            }
            is HttpCallResult.Error -> {
                logger.warn(
                    "Failed to upload deobfuscation symbols mapping file \n" +
                        "Variant=${variantInfo.get().name} build_id=${buildId.get()}. \n" +
                        "Exception=${uploadResult.exception} \n"
                )
                // Only the Error case forwards its exception to both reporters.
                sentryLogger.get().sendException(uploadResult.exception)
                buildReporter.get().onException(uploadResult.exception)
            }
        }
    }
}
