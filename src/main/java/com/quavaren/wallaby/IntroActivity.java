/*
 * Starts the home activity, passing on any extras of its own launch intent, and finishes at once
 * so it does not stay in the back stack.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher entry: it hands over to the home activity, which loads the app config and shows
 * the features.
 */
public class IntroActivity extends AppCompatActivity {

    /**
     * Brings the home activity back to the front, closing what was opened above it.
     */
    public static Intent getHomeActivityIntent(Activity activity) {
        // With CLEAR_TOP and SINGLE_TOP, a running home activity gets this intent in onNewIntent
        // instead of being created again.
        return new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getHomeActivityIntent(this);
        // A push message opened from its notification comes as an extra of the launch intent.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
