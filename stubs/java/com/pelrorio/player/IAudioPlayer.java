// Stand-in for the pelrorio audio-ad SDK's IAudioPlayer (not served by any registry): the player states and listener types its players use.
package com.pelrorio.player;

public interface IAudioPlayer {
    enum State { PREPARE, READY, PLAYING, PAUSED, ERROR }

    interface StateListener {
        void onStateChange(State state);
    }

    interface ProgressListener {
    }

    interface CompleteListener {
    }
}
