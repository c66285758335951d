/*
 * Callback through which the metadata of the stream being played arrives as an ExoPlayer Metadata
 * object.
 */
package com.quavaren.media.companion;

import com.google.android.exoplayer2.metadata.Metadata;

/**
 * Receives the timed metadata (ICY headers and stream titles) of the stream being played.
 */
public interface MetadataListener {

    void onMetadata(Metadata metadata);
}
