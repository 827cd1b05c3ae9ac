package io.embrace.android.gradle.swazzler.plugin.task

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.constant.HttpConstants
import java.io.File
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFile

internal open class DeobfuscationMappingUploadTask : GradleUploadTask() {

    private val logger = Logger.newLogger(DeobfuscationMappingUploadTask::class.java)

    /**
     * Marked as an input file, so Gradle uses its contents in up-to-date checks and expects it to
     * exist when the task runs.
     */
    @get:InputFile
    val compressedMappingFile: RegularFileProperty = objects.fileProperty()

    override fun onRun() {
        super.onRun()
        uploadMappingFile()
    }

    private fun uploadMappingFile() {
        // Calling get() on an unset property throws, so the file, ids and token must all be
        // configured before the task executes.
        val fileToUpload = compressedMappingFile.asFile.get()
        logger.info("Uploading deobfuscation symbol compressed mapping file {${fileToUpload.path}}")
        // These locals shadow the inherited provider properties with plain strings, which is why
        // the callbacks below reach buildId through the qualified this.
        val appId = appId.get()
        val apiToken = apiToken.get()
        val buildId = buildId.get()

        val requestBody = prepareRequestBody(fileToUpload, appId, apiToken, buildId)
        executeUpload(
            urlSymbolUpload.get(),
            requestBody,
            object : UploadResponse {
                override fun onResponse(responseBody: ResponseBody) {
                    logger.info(
                        "Deobfuscation symbols mapping file was successfully uploaded " +
                            "{variant=${variantInfo.get().name} " +
                            "build_id=${this@DeobfuscationMappingUploadTask.buildId.get()}}"
                    )
                }

                override fun onError(errorMessage: String, code: Int) {
                    logger.warn(
                        "Failed to upload deobfuscation symbols mapping file " +
                            "{variant=${variantInfo.get().name} " +
                            "build_id=${this@DeobfuscationMappingUploadTask.buildId.get()}}. " +
                            "status=$code error=$errorMessage"
                    )
                }
            }
        )
    }

    /**
     * Sends four form parts named app, token, id and file; the file part is always labelled
     * mapping.txt whatever the local file is called.
     */
    @VisibleForTesting
    fun prepareRequestBody(
        fileToUpload: File,
        appId: String,
        apiToken: String,
        buildId: String
    ): MultipartBody {
        return MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("app", appId)
            .addFormDataPart("token", apiToken)
            .addFormDataPart("id", buildId)
            .addFormDataPart(
                "file",
                "mapping.txt",
                RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, fileToUpload)
            ).build()
    }

    companion object {
        const val NAME = "deobfuscationMappingUploadTask"
    }
}
