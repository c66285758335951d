/*
 * Exists only to host the sleep timer dialog: onCreate shows a SleepTimerDialogFragment with this
 * activity as its close listener, and the activity finishes when the dialog reports closing.
 */
package com.quavaren.wallaby;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SleepTimerActivity extends AppCompatActivity implements SleepTimerDialogFragment.SleepTimerDialogCloseListener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SleepTimerDialogFragment fragment = new SleepTimerDialogFragment();
        fragment.setCloseListener(this);
        fragment.show(getSupportFragmentManager(), "sleep timer dialog");
    }

    @Override
    public void onSleepTimerDialogClose(SleepTimerDialogFragment fragment) {
        finish();
    }
}
