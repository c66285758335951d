package com.quavaren.wallaby;

import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.jacobsmedia.view.AlertDialogFragment;

/**
 * Cancel listener of the play limit prompt: the receiver is the AudioPlayerFragment, the argument
 * its PlayLimitPrompt and flag the preroll wish of the play it holds back.
 */
public final class AudioPlayerCallback implements AlertDialogFragment.AlertDialogFragmentCancelListener {
    public final boolean flag;
    public final Object receiver;
    public final Object argument;

    public AudioPlayerCallback(Object obj, Object obj2, boolean z) {
        this.receiver = obj;
        this.argument = obj2;
        this.flag = z;
    }

    @Override
    public final void onCancelled(AlertDialogFragment alertDialogFragment) {
        // Here the receiver must be the AudioPlayerFragment and the argument a PlayLimitPrompt.
        AudioPlayerFragment audioPlayerFragment = (AudioPlayerFragment) this.receiver;
        PlayLimitPrompt playLimitPrompt = (PlayLimitPrompt) this.argument;
        // Closing the prompt still starts playback when the limit permits it.
        if (playLimitPrompt.isPlayAllowed()) {
            audioPlayerFragment.playStream(this.flag);
        }
    }
}
