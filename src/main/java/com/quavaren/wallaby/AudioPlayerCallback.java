package com.quavaren.wallaby;

import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.jacobsmedia.view.AlertDialogFragment;

/**
 * Cancel listener of the play limit prompt: the receiver is the AudioPlayerFragment, the argument
 * its PlayLimitPrompt and wantPreroll the preroll wish of the play it holds back.
 */
public final class AudioPlayerCallback implements AlertDialogFragment.AlertDialogFragmentCancelListener {
    public final boolean wantPreroll;
    public final Object receiver;
    public final Object argument;

    public AudioPlayerCallback(Object receiver, Object argument, boolean wantPreroll) {
        this.receiver = receiver;
        this.argument = argument;
        this.wantPreroll = wantPreroll;
    }

    @Override
    public final void onCancelled(AlertDialogFragment alertDialogFragment) {
        // Here the receiver must be the AudioPlayerFragment and the argument a PlayLimitPrompt.
        AudioPlayerFragment audioPlayerFragment = (AudioPlayerFragment) this.receiver;
        PlayLimitPrompt playLimitPrompt = (PlayLimitPrompt) this.argument;
        // Closing the prompt still starts playback when the limit permits it.
        if (playLimitPrompt.isPlayAllowed()) {
            audioPlayerFragment.playStream(this.wantPreroll);
        }
    }
}
