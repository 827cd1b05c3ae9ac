/*
 * Gives Sentry its settings when it is initialised: where reports go, which stack frames count as
 * in-app, and fixed environment, release and trace sampling values.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.sentry.Sentry.OptionsConfiguration
import io.sentry.SentryOptions

internal object SentryOptionsConfiguration : OptionsConfiguration<SentryOptions> {
    override fun configure(options: SentryOptions) {
        options.apply {
            dsn = "https://SENTRY_PUBLIC_KEY@sentry.example/41"
            addInAppInclude("io.embrace")
            environment = "prod"
            // Flushing waits up to 5,000 ms for queued events to be sent.
            flushTimeoutMillis = 5_000
            release = "0.8.0"
            tracesSampleRate = 1.0 // Capture 100% of transactions for tracing.
        }
    }
}
