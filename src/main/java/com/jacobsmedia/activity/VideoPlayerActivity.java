/*
 * Plays one video full screen in a view built in code, with no layout file. onCreate builds a
 * black frame holding the centred VideoView and, when the intent asks for it, a button at the top
 * end. It then wires the media controller and the completion and error listeners, sets the URI and
 * starts playback. The playback position goes into the saved state and is restored on re-creation.
 */
package com.jacobsmedia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the intent's data full screen, then finishes with RESULT_OK; a video that
 * fails to play just finishes. With EXTRA_BUTTON_TEXT a button over the video finishes with
 * RESULT_FIRST_USER, so the caller can follow the link that goes with it.
 */
public class VideoPlayerActivity extends Activity {
    /**
     * Extra key read in onCreate; when it is absent the extra is null and no button is added.
     */
    public static final String EXTRA_BUTTON_TEXT = "com.jacobsmedia.BUTTON_TEXT";
    private static final String STATE_POSITION = "position";

    public VideoView _videoView;

    /**
     * A DFP (Ad Manager) video preroll. No ad SDK is built in, so the link itself is played.
     */
    public static Intent createDfpVideoIntent(Context context, String link) {
        // The link becomes the intent's data, which onCreate hands to setVideoURI; naming the
        // class makes the intent open this activity rather than any viewer.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link), context, VideoPlayerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar stays hidden and the screen stays on for as long as this window lives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        _videoView = new VideoView(this);
        root.addView(_videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        String buttonText = getIntent().getStringExtra(EXTRA_BUTTON_TEXT);
        if (buttonText != null) {
            Button button = new Button(this);
            button.setText(buttonText);
            button.setOnClickListener(v -> {
                setResult(RESULT_FIRST_USER);
                finish();
            });
            root.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        setContentView(root);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(_videoView);
        _videoView.setMediaController(controller);
        // RESULT_OK is set only here; the error path finishes without setting a result, so the
        // caller then sees RESULT_CANCELED.
        _videoView.setOnCompletionListener(mp -> {
            setResult(RESULT_OK);
            finish();
        });
        _videoView.setOnErrorListener((mp, what, extra) -> {
            finish();
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            return true;
        });
        _videoView.setVideoURI(getIntent().getData());
        if (savedInstanceState != null) {
            // Seeks to the millisecond position written in onSaveInstanceState, so a rotation
            // resumes playback instead of restarting at 0.
            _videoView.seekTo(savedInstanceState.getInt(STATE_POSITION));
        }
        _videoView.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, _videoView.getCurrentPosition());
    }
}
