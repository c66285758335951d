/*
 * One click listener class serving several controls of AudioPlayerFragment; clickType, fixed at
 * construction, selects the action: 0 toggles mute, 1 shows the stream report dialog, 2 plays, 3
 * toggles favorite, any other value shares. It reads the fragment's fields directly, so the audio
 * manager, play button and feature must be set before clicks arrive.
 */
package com.quavaren.wallaby;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.stream.Collectors;

public final class AudioPlayerClickListener implements View.OnClickListener {
    public final int clickType;
    public final AudioPlayerFragment owner;

    public AudioPlayerClickListener(AudioPlayerFragment audioPlayerFragment, int i) {
        this.clickType = i;
        this.owner = audioPlayerFragment;
    }

    @Override
    public final void onClick(View view) {
        AudioPlayerFragment audioPlayerFragment = this.owner;
        switch (this.clickType) {
            case 0:
                // toggles muting of the music stream
                if (view.isSelected()) {
                    audioPlayerFragment._systemAudioManager.adjustStreamVolume(3, 100, 0);
                    view.setSelected(false);
                } else {
                    audioPlayerFragment._systemAudioManager.adjustStreamVolume(3, -100, 0);
                    view.setSelected(true);
                }
                return;
            case 1:
                // shows a dialog listing the feature's streams
                if (audioPlayerFragment.getContext() != null) {
                    // The play button's parent only supplies layout parameters; with attachToRoot
                    // false the inflated view belongs to the dialog.
                    View dialogView = LayoutInflater.from(audioPlayerFragment.getContext()).inflate(R.layout.dialog_recoverable_stream_report, (ViewGroup) audioPlayerFragment._playButton.getParent(), false);
                    String label = audioPlayerFragment.getString(R.string.last_known_good);
                    // Builds one line per stream, each formatted with the same label, joined by
                    // newlines.
                    String streams = (String) audioPlayerFragment._feature.getStreams().stream().map(new AudioPlayerStreamLabelFunction(audioPlayerFragment, label)).collect(Collectors.joining("\n"));
                    ((TextView) dialogView.findViewById(R.id.streams)).setText(streams);
                    new MaterialAlertDialogBuilder(audioPlayerFragment.getContext()).setView(dialogView).setPositiveButton(android.R.string.ok, null).show();
                }
                return;
            case 2:
                audioPlayerFragment.onPlayClick();
                return;
            case 3:
                audioPlayerFragment.onFavoriteClick(view);
                return;
            // Catches every other type, negative values included.
            default:
                audioPlayerFragment.onShareClick();
                return;
        }
    }
}
