package com.quavaren.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays a video with {@link MediaPlayer} on this view's surface.
 */
public class SimpleVideoPlayer extends SurfaceView implements VideoPlayer {

	public enum PlaybackState { STOPPED, PLAYING }

	public final MediaPlayer _mediaPlayer = new MediaPlayer();
	public final ArrayList<VideoPlayer.PlayerCallback> mVideoPlayerCallbacks = new ArrayList<>();
	public PlaybackState mPlaybackState = PlaybackState.STOPPED;
	public MediaPlayer.OnCompletionListener _onCompletionListener;
	public MediaPlayer.OnErrorListener _onErrorListener;

	public SimpleVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		_mediaPlayer.setOnCompletionListener(new SimpleVideoPlayerCompletionListener(this));
		_mediaPlayer.setOnErrorListener(new SimpleVideoPlayerErrorListener(this));
		_mediaPlayer.setOnPreparedListener(mp -> {
			mp.start();
			mPlaybackState = PlaybackState.PLAYING;
		});
	}

	@Override
	public void addPlayerCallback(VideoPlayer.PlayerCallback callback) {
		mVideoPlayerCallbacks.add(callback);
	}

	/**
	 * Starts playing the video once it is prepared.
	 */
	public void play(Uri uri) throws IOException {
		_mediaPlayer.reset();
		_mediaPlayer.setDisplay(getHolder());
		_mediaPlayer.setDataSource(getContext(), uri);
		_mediaPlayer.prepareAsync();
	}

	/**
	 * The player lives as long as the view: it is released when the view leaves its window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		_mediaPlayer.release();
	}
}
