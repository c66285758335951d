/*
 * Extends the video player so that its state changes also send VAST tracking events through a
 * VASTDispatcher. Dispatching starts on only when a dispatcher is given, and setDispatchEnabled
 * can switch it later. Each event is chosen from the pair of old and new states passed to the
 * hook.
 */
package com.pelrorio.vast;

import android.content.Context;

import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.player.VideoPlayer;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTMedia;

public class VASTVideoPlayer extends VideoPlayer {
    public final VASTDispatcher dispatcher;
    public boolean dispatchEnabled;

    public VASTVideoPlayer(Context context, VASTMedia portrait, VASTMedia landscape, boolean flag1, VASTDispatcher dispatcher, boolean flag2, IAudioPlayer.StateListener stateListener, IAudioPlayer.ProgressListener progressListener, IAudioPlayer.CompleteListener completeListener) {
        super(context, portrait, landscape, flag1, flag2, 3, stateListener, progressListener, completeListener);
        this.dispatcher = dispatcher;
        // A null dispatcher starts with dispatching off, so onChangeState does not call it.
        this.dispatchEnabled = dispatcher != null;
    }

    public final void onChangeState(IAudioPlayer.State oldState, IAudioPlayer.State newState) {
        // Base handling runs first, so the progress updater starts before any event is sent.
        super.onChangeState(oldState, newState);
        if (this.dispatchEnabled) {
            // READY to PLAYING is the first playback, so impression is sent and then start, in
            // that order; PAUSED to PLAYING sends resume instead.
            if (oldState == IAudioPlayer.State.READY && newState == IAudioPlayer.State.PLAYING) {
                this.dispatcher.dispatch(VASTEvent.impression);
                this.dispatcher.dispatch(VASTEvent.start);
            }

            if (oldState == IAudioPlayer.State.PLAYING && newState == IAudioPlayer.State.PAUSED) {
                this.dispatcher.dispatch(VASTEvent.pause);
            }

            if (oldState == IAudioPlayer.State.PAUSED && newState == IAudioPlayer.State.PLAYING) {
                this.dispatcher.dispatch(VASTEvent.resume);
            }

            // error is sent on entering ERROR from any state.
            if (newState == IAudioPlayer.State.ERROR) {
                this.dispatcher.dispatch(VASTEvent.error);
            }
        }

    }

    /**
     * Switches sending on or off without changing the dispatcher.
     */
    public void setDispatchEnabled(boolean dispatchEnabled) {
        this.dispatchEnabled = dispatchEnabled;
    }
}
