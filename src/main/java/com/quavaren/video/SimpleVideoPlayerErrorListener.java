/*
 * Marks the shared player STOPPED, calls onError on each registered callback, then forwards to an
 * optional extra error listener. Returning true reports the error as handled to MediaPlayer.
 */
package com.quavaren.video;

import android.media.MediaPlayer;

class SimpleVideoPlayerErrorListener implements MediaPlayer.OnErrorListener {

	private final SimpleVideoPlayer _videoPlayer;

	public SimpleVideoPlayerErrorListener(SimpleVideoPlayer simpleVideoPlayer) {
		_videoPlayer = simpleVideoPlayer;
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		_videoPlayer.mPlaybackState = SimpleVideoPlayer.PlaybackState.STOPPED;
		for (VideoPlayer.PlayerCallback callback : _videoPlayer.mVideoPlayerCallbacks) {
			callback.onError();
		}

		MediaPlayer.OnErrorListener listener = _videoPlayer._onErrorListener;
		if (listener != null) {
			listener.onError(mediaPlayer, what, extra);
		}

		return true;
	}
}
