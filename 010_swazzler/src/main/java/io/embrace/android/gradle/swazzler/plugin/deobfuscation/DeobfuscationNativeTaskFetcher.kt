package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

class DeobfuscationNativeTaskFetcher(
    val project: Project
) {
    private val logger: Logger<DeobfuscationNativeTaskFetcher> = Logger.newLogger(DeobfuscationNativeTaskFetcher::class.java)

    fun fetchNativeTasks(variant: AndroidCompactedVariantData): List<TaskProvider<Task>> {
        // Task names embed the capitalized variant, e.g. "release" becomes "Release", giving
        // "minifyReleaseWithR8".
        val variantCapitalized = StringUtils.capitalize(variant.name)
        logger.debug("Will search for native obfuscation task for variant=$variantCapitalized")

        // These are the candidate names in both the transform and the minify naming forms; the
        // result keeps this order.
        val targetNativeTasks = listOf(
            "dexguardApk$variantCapitalized",
            "dexguardAab$variantCapitalized",
            "transformClassesAndResourcesWithProguardFor$variantCapitalized",
            "minify${variantCapitalized}WithProguard",
            "transformClassesAndResourcesWithR8For$variantCapitalized",
            "minify${variantCapitalized}WithR8",
        )
        // Each name is kept only if its provider is registered, and the provider is then looked up
        // a second time in the mapping below.
        val nativeTasks = targetNativeTasks.filter { taskName ->
            project.tryGetTaskProvider(taskName).isTaskRegistered()
        }
        // When nothing matches, an empty list is returned rather than null.
        return if (nativeTasks.isEmpty()) {
            project.logger.info("No native obfuscation task was found")
            emptyList()
        } else {
            project.logger.info("$nativeTasks was found")
            nativeTasks.map { project.tryGetTaskProvider(it) }
        }
    }
}
