/*
 * Collects the native architecture files of an application variant into a FileCollection resolved
 * against the root project. Files are returned only when the lazily resolved project type is
 * NATIVE; for any other type the collection is empty. When customSymbolsDirectory is set, the
 * entries of that directory are used. Otherwise the files come from the present external native
 * build tasks, through ObjFolderCompatibilityHelper.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.ProjectType
import java.io.File
import org.gradle.api.Project
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

internal class NativeArchitectureFilesManager(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
    private val objFolderCompatibilityHelper: ObjFolderCompatibilityHelper
) {
    /**
     * The lookup runs at construction, so the extension must already be registered; Gradle's
     * getByType throws otherwise.
     */
    private val embraceExtensionInternal = project.extensions.getByType(EmbraceExtensionInternal::class.java)

    fun getNativeArchitectureFiles(variant: ApplicationVariant): FileCollection {
        return GradleCompatibilityHelper.fileCollectionFrom(
            project.rootProject,
            embraceExtensionInternal.projectType.map { projectType ->
                if (projectType == ProjectType.NATIVE) {
                    // This runs inside map, so the symbols directory setting is read only when the
                    // project type is resolved.
                    getArchitecturePaths(variant, project.providers)
                } else {
                    emptyList()
                }
            }
        )
    }

    fun isCustomSymbolsDirectorySet(): Boolean {
        // Null and empty both count as unset. get() throws if the property holds no value.
        return !swazzlerExtension.customSymbolsDirectory.get().isNullOrEmpty()
    }

    private fun getArchitecturePaths(
        variant: ApplicationVariant,
        providerFactory: ProviderFactory
    ): List<Provider<Array<File>>> {
        val customSymbolsDirectory = swazzlerExtension.customSymbolsDirectory.get()

        // This is the same unset rule as isCustomSymbolsDirectorySet, so the two always agree.
        return if (customSymbolsDirectory.isNullOrEmpty()) {
            getArchitectureFilesFromObjFolder(variant)
        } else {
            getArchitectureFilesFromCustomDirectory(providerFactory, customSymbolsDirectory)
        }
    }

    private fun getArchitectureFilesFromCustomDirectory(
        providerFactory: ProviderFactory,
        customSymbolsDirectory: String
    ): MutableList<Provider<Array<File>>> {
        val architectureFiles = mutableListOf<Provider<Array<File>>>()
        // A relative value resolves against the root project's directory, not this module's.
        val symbolsDirectoryFile: File = project.rootProject.file(customSymbolsDirectory)
        // Existence is checked once, when the paths are built. If the directory is missing, the
        // list stays empty and contributes no files.
        if (symbolsDirectoryFile.exists()) {
            val provider = providerFactory.provider {
                // Only direct children are listed, and this happens when the provider is queried.
                // listFiles returns null for a non-directory or an I/O error, which becomes an
                // empty array.
                symbolsDirectoryFile.listFiles()?.toList().orEmpty().toTypedArray()
            }
            architectureFiles.add(provider)
        }
        return architectureFiles
    }

    private fun getArchitectureFilesFromObjFolder(
        variant: ApplicationVariant
    ): List<Provider<Array<File>>> {
        // flatMap derives each file array from its task provider only on resolution, so the files
        // stay tied to that task.
        return getExternalProviders(variant).map { task ->
            task.flatMap { objFolderCompatibilityHelper.getArchitectureFiles(it) }
        }
    }

    // keeps only the external native build tasks that are present
    @Suppress("UnstableApiUsage")
    private fun getExternalProviders(variant: ApplicationVariant) =
        variant.externalNativeBuildProviders.filter { it.orNull != null }
}
