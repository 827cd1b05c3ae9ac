/*
 * Finds the per-architecture native output folders of an ExternalNativeBuildTask as a lazy
 * Provider, choosing how by AGP version. Before 7.2.0 it lists the task's objFolder inside a
 * deferred Callable. From 7.2.0 it calls getSoFolder by reflection and maps the returned
 * DirectoryProperty, descending into a "local" subfolder when one exists. A listing that fails
 * gives an empty array, while a missing getSoFolder method gives a provider with no value.
 */
package io.embrace.android.gradle.swazzler.plugin.task.actions

import com.android.build.gradle.tasks.ExternalNativeBuildTask
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import java.io.File
import java.io.FilenameFilter
import java.util.concurrent.Callable
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Looked up at runtime, so if the method is absent this shows up as NoSuchMethodException rather
 * than as a compile error.
 */
private const val GET_SO_FOLDER_METHOD_NAME = "getSoFolder"

internal class ObjFolderCompatibilityHelper(
    private val logger: Logger<Any>,
    private val providerFactory: ProviderFactory,
) {

    fun getArchitectureFiles(task: ExternalNativeBuildTask): Provider<Array<File>> {
        return if (AgpVersion.isAtLeast(AgpVersion.AGP_7_2_0)) {
            getArchitectureFilesUsingNewApi(task)
        } else {
            providerFactory.provider(
                Callable {
                    val objFolder = task.objFolder
                    logger.debug("obj folder path: ${objFolder.path}")
                    objFolder.listFiles() ?: arrayOf()
                }
            )
        }
    }

    private fun getArchitectureFilesUsingNewApi(task: ExternalNativeBuildTask): Provider<Array<File>> {
        logger.debug("Trying to get so folder for AGP >= 7.2.0")
        try {
            // getMethod only finds public methods, including inherited ones, on the task's runtime
            // class.
            val soFolderProvider = task.javaClass.getMethod(GET_SO_FOLDER_METHOD_NAME)
                .invoke(task) as DirectoryProperty

            return getArchitectureFolders(soFolderProvider)
        } catch (e: NoSuchMethodException) {
            logger.error("Get obj folder failed.", e)
            // A provider whose value is null counts as having no value, so callers must use
            // getOrNull or a present-check rather than get().
            return providerFactory.provider { null }
        }
    }

    private fun getArchitectureFolders(soFolder: DirectoryProperty): Provider<Array<File>> {
        return GradleCompatibilityHelper.map(soFolder, providerFactory) {
            val soFolderFile = it.asFile
            logger.debug("so folder path: ${soFolderFile.path}")

            // For AGP 7.2.0+ sometimes a new "local" folder is added to the architecture folders
            // In that case the architecture folders are inside that folder
            val localFolder = soFolderFile.listFiles(FilenameFilter { _, name -> name == "local" })?.getOrNull(0)
            // Example: with so/local/arm64-v8a and so/local/x86_64 this returns those two folders.
            // Without "local" it returns the children of the so folder, and if "local" is a plain
            // file its null listing falls back the same way.
            val architectureFolders = localFolder?.listFiles() ?: soFolderFile.listFiles()
            architectureFolders ?: arrayOf()
        }
    }
}
