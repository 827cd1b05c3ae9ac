package io.embrace.example;

import io.embrace.android.embracesdk.annotation.StartupActivity;

/**
 * The example app's splash screen: part of app startup, so resuming it does not end the startup
 * moment.
 */
@StartupActivity
public class SplashActivity extends ExampleActivity {
}
