/*
 * Supplies the Sentry options applied when Sentry initializes with this object: reporting target,
 * in-app package, environment, release and sampling.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.sentry.Sentry
import io.sentry.SentryOptions

internal object SentryOptionsSetup : Sentry.OptionsConfiguration<SentryOptions> {
    override fun configure(options: SentryOptions) {
        options.dsn = "https://YOUR_SENTRY_KEY@sentry.example/41"
        options.addInAppInclude("io.embrace")
        options.environment = "prod"
        options.flushTimeoutMillis = 5000
        options.release = "6.0.0"
        // A rate of 1.0 samples every transaction for performance tracing.
        options.tracesSampleRate = 1.0
    }
}
