package io.embrace.android.gradle.swazzler.service.sentry

import io.sentry.Sentry
import io.sentry.SentryOptions

internal object SentryOptionsSetup : Sentry.OptionsConfiguration<SentryOptions> {
    override fun configure(it: SentryOptions) {
        it.dsn = "https://YOUR_SENTRY_KEY@sentry.example/41"
        // Stack frames from io.embrace packages count as in-app in reports.
        it.addInAppInclude("io.embrace")
        it.environment = "prod"
        it.flushTimeoutMillis = 5000
        it.release = "6.0.0"
        // 1.0 sends every transaction.
        it.tracesSampleRate = 1.0
    }
}
