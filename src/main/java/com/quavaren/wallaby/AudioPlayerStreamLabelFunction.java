/*
 * Maps each Stream to one report-dialog line by filling the format string with the fixed label
 * first and the stream's name second.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Stream;

import java.util.function.Function;

public final class AudioPlayerStreamLabelFunction implements Function<Stream, String> {
    public final AudioPlayerFragment fragment;
    public final String label;

    public AudioPlayerStreamLabelFunction(AudioPlayerFragment fragment, String label) {
        this.fragment = fragment;
        this.label = label;
    }

    @Override
    public final String apply(Stream stream) {
        String name = stream.getName();
        return fragment.getString(R.string.audio_player_stream_label_format, label, name);
    }
}
