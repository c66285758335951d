/*
 * Exposes only the registration of end and error callbacks.
 */
package com.quavaren.video;

/**
 * A video player that reports the end of playback and errors to its callbacks.
 */
public interface VideoPlayer {

	interface PlayerCallback {
		void onCompleted();

		void onError();
	}

	void addPlayerCallback(PlayerCallback callback);
}
