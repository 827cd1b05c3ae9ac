package io.embrace.example.swazzled;

import android.os.Bundle;

/**
 * Declares only onCreate, so only onCreate gets a hook.
 */
public class DetailActivity extends SwazzledActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
