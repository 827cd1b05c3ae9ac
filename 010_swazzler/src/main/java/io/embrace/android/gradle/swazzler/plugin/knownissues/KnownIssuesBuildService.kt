package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

/**
 * This build service is responsible for detecting known issues during the build and acting on them
 *
 * Build services are used at runtime only hence they cannot be used to modify the graph at the configuration
 * phase, even though they are shared across projects on the same build, and generally we must be careful when
 * implementing them to avoid conflicts with cache
 */
abstract class KnownIssuesBuildService : BuildService<KnownIssuesBuildService.Params>,
    OperationCompletionListener,
    AutoCloseable {

    interface Params : BuildServiceParameters {
        val registeredKnownIssues: ListProperty<KnownIssueType>
    }

    enum class KnownIssueType {
        MOSHI, IRONSOURCE
    }

    private val logger = Logger.newLogger(KnownIssuesBuildService::class.java)

    /**
     * Built once, on first use, from the types registered in the service parameters.
     */
    val knownIssuesListeners: List<KnownIssueListener> by lazy {
        initializeKnownIssuesListeners()
    }

    /**
     * Known issue found at the end of the build.
     */
    private var detectedKnownIssue: KnownIssueListener? = null

    /**
     * Receives the completion events the service is subscribed to; a null event is ignored.
     */
    override fun onFinish(event: FinishEvent?) {
        if (event == null) {
            return
        }

        if (isFailure(event)) {
            val failureResult = event.result as FailureResult
            failureResult.failures.forEach { failure ->
                failure.description?.let { compilerErrorMessage ->
                    knownIssuesListeners.forEach {
                        if (it.isKnownIssue(compilerErrorMessage)) {
                            logger.warn("Known issue=${it.name} has been detected")
                            it.originalStacktrace = compilerErrorMessage
                            detectedKnownIssue = it
                            // Stops at the first matching listener for this event, but a later
                            // failing event can still replace detectedKnownIssue, so the last
                            // match wins.
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Performs the action on the found issue
     */
    override fun close() {
        // Copied to a local so the null check applies to a stable value of the mutable property.
        val knownIssue = detectedKnownIssue
        if (knownIssue != null) {
            // Runs when the service is closed at the end of the build, so at most one detected
            // issue has its action performed.
            knownIssue.performAction()
        } else {
            logger.debug("Build has finished and no known issue has been found.")
        }
    }

    /**
     * Maps the registered known issue types into listener instances.
     */
    protected fun initializeKnownIssuesListeners() =
        mutableListOf<KnownIssueListener>().apply {
            // Each registered type becomes a new listener, so a duplicated type yields duplicate
            // listeners.
            parameters.registeredKnownIssues.get()?.forEach { knownIssueType ->
                when (knownIssueType) {
                    KnownIssueType.MOSHI -> MoshiIssue()
                    KnownIssueType.IRONSOURCE -> IronSourceIssue()
                }.also { knownIssueListener ->
                    add(knownIssueListener)
                }
            }
        }

    private fun isFailure(event: FinishEvent) = event.result is FailureResult
}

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
