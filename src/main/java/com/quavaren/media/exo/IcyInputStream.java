/*
 * Filters an ICY stream so that reads return only audio bytes, removing the metadata block the
 * server inserts after every metaInt audio bytes. Reads count down the bytes left before the next
 * block. When that count reaches zero, readMetadata consumes the block, parses its key='value';
 * pairs and passes them to the listener before reading resumes. A metaInt of zero or less turns
 * the filtering off.
 */
package com.quavaren.media.exo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class IcyInputStream extends InputStream {
    public interface IcyMetadataListener {
        void onMetadataReceived(@Nullable String streamTitle, @NonNull Map<String, String> rawMetadata);
    }

    public final InputStream _inputStream;
    public final int _metaInt;
    public final IcyMetadataListener _listener;
    /**
     * Counts audio bytes left before the next metadata block; it is reset to _metaInt each time a
     * block is read.
     */
    public int _bytesToMetadata;

    public IcyInputStream(@NonNull InputStream inputStream, @Nullable IcyMetadataListener listener, int metaInt) {
        _listener = listener;
        _inputStream = inputStream;
        _metaInt = metaInt;
        _bytesToMetadata = metaInt;
    }

    @Override
    public void close() throws IOException {
        if (_inputStream != null) {
            _inputStream.close();
        }
    }

    @Override
    public int read() throws IOException {
        if (_metaInt <= 0) {
            return _inputStream.read();
        } else if (_bytesToMetadata > 0) {
            int ret = _inputStream.read();
            if (ret >= 0) {
                _bytesToMetadata--;
            }
            return ret;
        } else {
            // read metadata
            readMetadata();
            // Once the block is consumed, retries the read, which now has a full interval of audio
            // ahead.
            return read();
        }
    }

    @Override
    public int read(@NonNull byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        if (_metaInt <= 0) {
            return _inputStream.read(b, off, len);
        } else if (_bytesToMetadata > 0) {
            // Clamps the read so one call never crosses into a metadata block: with 10 bytes to go
            // and len 4096, at most 10 bytes are read.
            int maxRead = Math.min(_bytesToMetadata, len);
            int ret = _inputStream.read(b, off, maxRead);
            if (ret >= 0) {
                _bytesToMetadata -= ret;
            }
            return ret;
        } else {
            readMetadata();
            return read(b, off, len);
        }
    }

    public final void readMetadata() throws IOException {
        // Resets the count first so it restarts even when the block turns out empty or cut short.
        _bytesToMetadata = _metaInt;

        // get the metadata length code from the stream
        // multiply by 16 to get the buffer size in bytes
        int metadataLength = _inputStream.read() * 16;

        // nothing to do if it's 0, let's get back to the audio data
        if (metadataLength <= 0) {
            // A length byte of 0, or end of stream (-1 times 16 gives -16), means there is no
            // metadata this time.
            return;
        }

        // A length byte of 3, for example, means a 48-byte block; the loop is needed because one
        // read may return fewer bytes.
        byte[] metadataStr = new byte[metadataLength];
        int offset = 0;
        while (offset < metadataLength) {
            int bytesRead = _inputStream.read(metadataStr, offset, metadataLength - offset);
            // If the stream ends mid-block, the partial data is dropped and the listener is not
            // called.
            if (bytesRead < 0) {
                return;
            }
            offset += bytesRead;
        }

        // Strips the trailing zero padding that fills the block out to its multiple of 16 bytes.
        while (metadataLength > 0 && metadataStr[metadataLength-1] == 0) {
            metadataLength--;
        }

        String metaString = new String(metadataStr, 0, metadataLength, "UTF-8");

        Map<String, String> metaDataMap = new HashMap<>();

        // try to read all the metadata fields
        while (metaString.length() > 0) {
            // Parses pairs in order: StreamTitle='Song';StreamUrl=''; yields StreamTitle mapped to
            // Song and StreamUrl mapped to an empty string. Parsing stops at the first incomplete
            // pair and keeps the pairs already read.
            int idx = metaString.indexOf("='");
            if (idx < 0) break;

            String key = metaString.substring(0, idx);
            metaString = metaString.substring(idx + 2);

            idx = metaString.indexOf("';");
            if (idx < 0) break;

            String value = metaString.substring(0, idx);
            metaString = metaString.substring(idx + 2);

            metaDataMap.put(key, value);
        }

        // The listener hears only about blocks with at least one pair, and the title argument is
        // null when no StreamTitle key was found.
        if (_listener != null && !metaDataMap.isEmpty()) {
            _listener.onMetadataReceived(metaDataMap.get("StreamTitle"), metaDataMap);
        }
    }

    @NonNull
    public String toString() {
        return " BytesToMeta[" +_bytesToMetadata+ "] MetaInt[" +_metaInt+ "]";
    }

}
