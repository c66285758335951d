package com.quavaren.video;

import android.media.MediaPlayer;

class SimpleVideoPlayerCompletionListener implements MediaPlayer.OnCompletionListener {

	private final SimpleVideoPlayer _videoPlayer;

	public SimpleVideoPlayerCompletionListener(SimpleVideoPlayer simpleVideoPlayer) {
		_videoPlayer = simpleVideoPlayer;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Video has completed

		// Reset media player. Also make sure
		// surface is set properly.
		mp.reset();
		// reset() returns the player to its idle state and detaches the display, so the surface is
		// attached again for later playback.
		mp.setDisplay(_videoPlayer.getHolder());

		// Let client know video has stopped
		_videoPlayer.mPlaybackState = SimpleVideoPlayer.PlaybackState.STOPPED;
		// The state is set before callbacks run, so they already see STOPPED.
		for (VideoPlayer.PlayerCallback callback : _videoPlayer.mVideoPlayerCallbacks) {
			callback.onCompleted();
		}

		// Call internal completion listener, if any
		MediaPlayer.OnCompletionListener listener = _videoPlayer._onCompletionListener;
		if (listener != null) {
			listener.onCompletion(mp);
		}
	}
}
