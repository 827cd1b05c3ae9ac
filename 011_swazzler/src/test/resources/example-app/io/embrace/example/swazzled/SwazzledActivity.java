package io.embrace.example.swazzled;

import android.app.Activity;
import android.os.Bundle;

/**
 * An app's activity as its developer writes it; the swazzler adds the SDK's hooks.
 */
public class SwazzledActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
