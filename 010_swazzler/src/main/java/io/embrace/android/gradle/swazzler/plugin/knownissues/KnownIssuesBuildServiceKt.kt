@file:JvmName("KnownIssuesBuildServiceKt")

package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project

/**
 * Registers a known issue service
 *
 * @param knownIssueType known issue to register on current build and project
 */
fun Project.registerKnownIssueBuildService(knownIssueType: KnownIssuesBuildService.KnownIssueType) {
    // The parameter action only runs when the service is first registered; a later call with
    // another type reuses the existing service, and that type is not added.
    val knownIssuesServiceProvider = this.gradle.sharedServices.registerIfAbsent(
        KnownIssuesBuildService::class.java.name,
        KnownIssuesBuildService::class.java
    ) { buildServiceSpec ->
        buildServiceSpec.parameters { params ->
            params.registeredKnownIssues.add(knownIssueType)
        }
    }

    // When no listener registry is available, the service is never subscribed and sees no task
    // completions.
    objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
        .buildEventsListenerRegistry
        ?.onTaskCompletion(knownIssuesServiceProvider)
}
