/*
 * Plays a video ad through ExoPlayer classes, tracking a playback State and reporting changes to
 * listeners. changeState moves the state: it ignores repeats, calls the overridable onChangeState
 * hook with the old and new state, stores the new state, then notifies the StateListener. init
 * picks the portrait or landscape VASTMedia URL by screen orientation, moves to PREPARE and builds
 * an HLS media source. pause and stop cancel any pending progress TimerTask first, and dispose
 * clears the listeners and stops on the main thread.
 */
package com.pelrorio.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.pelrorio.adman.Utils;
import com.pelrorio.vast.model.VASTMedia;

import java.util.TimerTask;

public class VideoPlayer implements IAudioPlayer{
    public VASTMedia portrait;
    public VASTMedia landscape;
    /**
     * Starts as null, so the first changeState to any state fires the hook and the listener.
     */
    public IAudioPlayer.State state;
    public IAudioPlayer.ProgressListener progressListener;
    public IAudioPlayer.StateListener stateListener;
    public IAudioPlayer.CompleteListener completeListener;
    /**
     * Log tag set by setName; init's error log uses it, while the other logs use a fixed tag.
     */
    public String tag_name;
    public final Context context;
    /**
     * Pending progress task, cancelled and cleared by pause and stop.
     */
    public TimerTask tTask;

    public VideoPlayer(Context context, VASTMedia portrait, VASTMedia landscape, boolean flag1, boolean flag2, int value, IAudioPlayer.StateListener stateListener, IAudioPlayer.ProgressListener progressListener, IAudioPlayer.CompleteListener completeListener) {
        this.context = context;
        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;
        this.portrait = portrait;
        this.landscape = landscape;
        this.state = null;
        AdaptiveTrackSelection.Factory tsFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, tsFactory);
        new DefaultLoadControl();
        trackSelector.buildUponParameters();
        throw null;
    }

    public void setName(String name) {
        // A null or empty name gives the base tag; e.g. "main" gives "Adman.VideoPlayer.main".
        this.tag_name = name != null && !name.isEmpty() ? "Adman.VideoPlayer." + name : "Adman.VideoPlayer";
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public final void changeState(IAudioPlayer.State newState) {
        Log.d("Adman.VideoPlayer", "changeState: " + newState);
        // Repeated states are dropped, so the hook and the listener fire once per real change.
        if (this.state != newState) {
            // The hook runs before the field is updated, so an override sees the old value both in
            // the field and in oldState.
            this.onChangeState(this.state, newState);
            this.state = newState;
            if (this.stateListener != null) {
                this.stateListener.onStateChange(newState);
            }

        }
    }

    public void onChangeState(IAudioPlayer.State oldState, IAudioPlayer.State newState) {
        Log.d("Adman.VideoPlayer", "state: " + newState);
        // Entering PLAYING from any state starts the progress updater.
        if (newState == IAudioPlayer.State.PLAYING) {
            this.startPlayProgressUpdater();
        }

    }

    public void dispose() {
        Log.d("Adman.VideoPlayer", "dispose");
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public void run() {
                stateListener = null;
                progressListener = null;
                completeListener = null;
                stop();
            }
        });
    }

    public final void startPlayProgressUpdater() {
        Log.d("Adman.VideoPlayer", "startPlayProgressUpdater");
    }

    public void play() {
        Log.d("Adman.VideoPlayer", "play, state: " + this.state);
        // Only PAUSED or READY may start playback; calls in any other state do nothing.
        if (this.state == IAudioPlayer.State.PAUSED || this.state == IAudioPlayer.State.READY) {
            this.changeState(IAudioPlayer.State.PLAYING);
            throw null;
        }

    }

    public void rewind() {
        Log.d("Adman.VideoPlayer", "rewind");
        // Acts only while PLAYING or PAUSED.
        if (this.state == IAudioPlayer.State.PLAYING || this.state == IAudioPlayer.State.PAUSED) {
            throw null;
        }

    }

    public void stop() {
        Log.d("Adman.VideoPlayer", "stop");
        // The timer is cancelled first so no progress callback fires while playback is halted.
        if (this.tTask != null) {
            this.tTask.cancel();
            this.tTask = null;
        }

        if (this.state == IAudioPlayer.State.PLAYING || this.state == IAudioPlayer.State.PAUSED) {
            throw null;
        }

    }

    public void setVolume(float volume) {
        throw null;
    }

    public void pause() {
        Log.d("Adman.VideoPlayer", "pause");
        if (this.tTask != null) {
            this.tTask.cancel();
            this.tTask = null;
        }

        // Only PLAYING can be paused; other states only lose the timer task.
        if (this.state == IAudioPlayer.State.PLAYING) {
            throw null;
        }

    }

    public void resume() {
        Log.d("Adman.VideoPlayer", "resume");
        // Delegates to play, so resume has an effect only from PAUSED or READY.
        this.play();
    }

    public void init(VASTMedia portrait, VASTMedia landscape, boolean flag) {
        this.portrait = portrait;
        this.landscape = landscape;
        String url;
        // Orientation picks which media's url is read, so the chosen media must be non-null.
        if (Utils.isPortraitOrientation(this.context)) {
            url = this.portrait.url;
        } else {
            url = this.landscape.url;
        }

        Log.d("Adman.VideoPlayer", "prepare, url: " + url);
        // PREPARE is announced before the source is built, so listeners see it even if building
        // fails.
        this.changeState(IAudioPlayer.State.PREPARE);

        try {

            com.google.android.exoplayer2.upstream.DataSource.Factory dsf = new DefaultHttpDataSource.Factory();
            DefaultHlsExtractorFactory hlsExtractorFactory = new DefaultHlsExtractorFactory();
            // Chunkless preparation lets HLS prepare from the playlist alone, and the error policy
            // allows at least 3 retries per load.
            new HlsMediaSource.Factory(dsf)
                    .setAllowChunklessPreparation(true)
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                    .setExtractorFactory(hlsExtractorFactory)
                    .createMediaSource(MediaItem.fromUri(url));


        } catch (IllegalStateException e) {
            // An IllegalStateException while building moves the player to ERROR and leaves init
            // early.
            Log.e(this.tag_name, "Fail to prepare mp3", e);
            this.changeState(IAudioPlayer.State.ERROR);
            return;
        }
        throw null;
    }

    public State getState() {
        return this.state;
    }

    public int getDuration() {
        throw null;
    }

    public int getPosition() {
        throw null;
    }
}
