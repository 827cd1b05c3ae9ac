/*
 * Supplies fixed settings to the Sentry SDK at initialisation: event destination, in-app packages,
 * environment, release, flush timeout and trace sampling.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.sentry.Sentry.OptionsConfiguration
import io.sentry.SentryOptions

/**
 * Contains Sentry configuration options.
 */
object SentryOptionsConfigurator : OptionsConfiguration<SentryOptions> {
    override fun configure(options: SentryOptions) {
        options.dsn = "https://SENTRY_PUBLIC_KEY@sentry.example/SENTRY_PROJECT_ID"
        options.addInAppInclude("io.embrace")
        options.environment = "prod"
        // Flushing waits at most 5000 ms for queued events to send.
        options.flushTimeoutMillis = 5000L
        options.release = "5.25.0"
        // A rate of 1.0 traces every transaction.
        options.tracesSampleRate = 1.0
    }
}
