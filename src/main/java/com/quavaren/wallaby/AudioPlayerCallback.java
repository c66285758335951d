package com.quavaren.wallaby;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.List;

/**
 * Shared callback: the receiver and argument types depend on which interface method is called, so
 * each method casts them to the types it expects.
 */
public final class AudioPlayerCallback implements DefaultTrackSelector.TrackInfo.Factory, AlertDialogFragment.AlertDialogFragmentCancelListener {
    public final boolean flag;
    public final Object receiver;
    public final Object argument;

    public AudioPlayerCallback(Object obj, Object obj2, boolean z) {
        this.receiver = obj;
        this.argument = obj2;
        this.flag = z;
    }

    @Override
    public final List create(int i, TrackGroup trackGroup, int[] iArr) {
        // Here the receiver must be a DefaultTrackSelector and the argument its Parameters,
        // otherwise the cast throws.
        return DefaultTrackSelector.$r8$lambda$sih5Pv2vBFLqgJovgGnPmMZfQd4((DefaultTrackSelector) this.receiver, (DefaultTrackSelector.Parameters) this.argument, this.flag, i, trackGroup, iArr);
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
