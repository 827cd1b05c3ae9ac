/*
 * Runs once with the build's result and does nothing on success. On failure it takes the root
 * cause's message and offers it to each registered listener. Each listener that recognizes the
 * message stores it as originalStacktrace and runs performAction.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.findRootCause
import org.gradle.BuildResult
import org.gradle.api.Action

/**
 * Action handler to glue together all [KnownIssueListener]s on the build and execute them if there is matches on
 * the build feedback.
 */
class KnownIssuesAction(vararg issuesListeners: KnownIssueListener) : Action<BuildResult> {

    private val logger = Logger.newLogger(KnownIssuesAction::class.java)

    /**
     * Kept as a set, so a listener equal to one already held is only stored and triggered once.
     */
    private val knownIssuesListeners: MutableSet<KnownIssueListener> = issuesListeners.toMutableSet()

    override fun execute(buildResult: BuildResult) {
        buildResult.failure?.let {
            val causeException = it.findRootCause()
            // Every matching listener acts, not just the first; a root cause with a null message
            // triggers none of them.
            knownIssuesListeners.forEach { knownIssue ->
                causeException.message?.let { message ->
                    if (knownIssue.isKnownIssue(message)) {
                        logger.warn("Known issue=${knownIssue.name} has been detected")
                        knownIssue.originalStacktrace = message
                        knownIssue.performAction()
                    }
                }
            }
        }
    }

    fun addKnownIssueListener(knownIssueListener: KnownIssueListener) {
        knownIssuesListeners.add(knownIssueListener)
    }
}
