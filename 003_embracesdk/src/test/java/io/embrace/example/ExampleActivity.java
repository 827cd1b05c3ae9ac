/*
 * Starts the SDK first in onCreate, then calls the swazzle callbacks around each super call. The
 * pre hooks run before super for create and start, and the post hooks run after super for resume,
 * stop and destroy.
 */
package io.embrace.example;

import android.app.Activity;
import android.os.Bundle;

import io.embrace.android.embracesdk.Embrace;

/**
 * The example app's activity. It starts the SDK, and calls the Activity hooks where the build
 * plugin inserts them into a swazzled activity.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // start() comes first, so the SDK is already started when _preOnCreate receives this
        // activity.
        Embrace.getInstance().start(this);
        io.embrace.android.embracesdk.swazzle.callback.android.app.Activity._preOnCreate(this, savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        io.embrace.android.embracesdk.swazzle.callback.android.app.Activity._preOnStart(this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Post hooks run after super, so they see the lifecycle step already completed.
        io.embrace.android.embracesdk.swazzle.callback.android.app.Activity._postOnResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        io.embrace.android.embracesdk.swazzle.callback.android.app.Activity._postOnStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        io.embrace.android.embracesdk.swazzle.callback.android.app.Activity._postOnDestroy(this);
    }
}
