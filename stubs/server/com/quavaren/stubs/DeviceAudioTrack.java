// Plays the device's audio output for the app's tests and runs (installed by src/test/resources/robolectric.properties).
// Robolectric's AudioTrack takes every byte at once and reports it all played, so a player would race through its
// buffer; this one plays at the track's sample rate in real time, holds at most its buffer, and starves when fed late.
package com.quavaren.stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack _track;
    private long _playedFrames;
    private long _lastNanos;

    @Implementation
    @Override
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        // A blocking write takes all its bytes at once here, where the platform's AudioTrack waits
        // for room in its buffer before it returns.
        return super.native_write_byte(audioData, offsetInBytes, isBlocking ? sizeInBytes : room(sizeInBytes), format, isBlocking);
    }

    @Implementation
    @Override
    protected int native_write_native_bytes(ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format, boolean blocking) {
        return super.native_write_native_bytes(audioData, positionInBytes, blocking ? sizeInBytes : room(sizeInBytes), format, blocking);
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = System.nanoTime();
        if (_track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            _playedFrames = Math.min(super.getPlaybackHeadPosition(), _playedFrames + (now - _lastNanos) * _track.getSampleRate() / 1_000_000_000L);
        }
        _lastNanos = now;
        return (int) _playedFrames;
    }

    @Implementation
    @Override
    protected void play() {
        getPlaybackHeadPosition();
        super.play();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        _playedFrames = 0;
    }

    /** What a non-blocking write may put in: the free part of the track's buffer, in whole frames. */
    private int room(int size) {
        int frame = _track.getChannelCount() * AudioFormat.getBytesPerSample(_track.getAudioFormat());
        long pending = super.getPlaybackHeadPosition() - (long) getPlaybackHeadPosition();
        return (int) Math.max(0, Math.min(size, (_track.getBufferSizeInFrames() - pending) * frame));
    }
}
