package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import org.gradle.api.Task
import org.gradle.api.provider.Provider

/**
 * For older Gradle only static data is sent. Task configuration, exceptions and dynamic data are
 * ignored.
 */
internal class BuildReporterForOldGradle (
    private val dependencyInjectionProvider: Provider<out DependencyInjectionProvider>
) : BuildReporter {
    override fun configureTask(task: Task) {
        // Not configuring the task for older gradle
    }

    override fun onException(exception: Exception) {
        // Not reporting configuration exceptions for older gradle
    }

    override fun reportStaticData(staticData: BuildStaticData) {
        // The injection provider is not resolved until static data is reported.
        dependencyInjectionProvider.get().buildDataSender.sendStaticData(staticData)
    }

    override fun reportDynamicData(metadataRequestId: String) {
        // Not reporting dynamic data for older gradle
    }
}
