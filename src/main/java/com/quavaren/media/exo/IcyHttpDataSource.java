/*
 * Implements ExoPlayer's HttpDataSource on OkHttp, asking the server for in-band ICY metadata and
 * wrapping the response stream in IcyInputStream whenever the server announces a metadata
 * interval. open builds and runs the request, checks the status and content type, and works out
 * how many bytes to skip and to read. read then drains any pending skip before copying data, and
 * close releases the response. Metadata parsed from the stream arrives on the reading thread
 * through onMetadataReceived and is reposted to the supplied Handler. The fields hold per-open
 * state, so open must come before read.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.common.base.Predicate;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An OkHttp based HTTP data source that requests ICY metadata and reports it to a listener
 * on the given handler.
 */
public class IcyHttpDataSource extends BaseDataSource implements HttpDataSource, IcyInputStream.IcyMetadataListener {

    public final Predicate<String> contentTypePredicate;
    public final OkHttpClient okHttpClient;
    public final CacheControl cacheControl;
    public final String userAgent;
    public final RequestProperties defaultRequestProperties;
    /**
     * Holds per-instance headers set through setRequestProperty; they are applied after the
     * defaults, so a name present in both takes this value.
     */
    public final RequestProperties requestProperties;
    public final IcyInputStream.IcyMetadataListener _metadataListener;
    public final Handler _handler;

    /**
     * Set by open for the resource being read; read uses it when wrapping failures.
     */
    @Nullable
    public DataSpec dataSpec;
    /**
     * Holds either the raw body stream or an IcyInputStream around it, and is cleared by
     * closeConnectionQuietly.
     */
    @Nullable
    public InputStream responseByteStream;
    @Nullable
    public Response response;

    /**
     * True only between a successful open and the next close, so the teardown in close runs once.
     */
    public boolean opened;
    /**
     * Counts bytes to discard before returning data, used when the server ignored the requested
     * range; bytesSkipped tracks progress toward this count.
     */
    public long bytesToSkip;
    public long bytesSkipped;
    /**
     * Holds the total bytes expected for this open, or -1 when unknown; bytesRead counts bytes
     * already returned.
     */
    public long bytesToRead;
    public long bytesRead;

    public IcyHttpDataSource(OkHttpClient okHttpClient, String userAgent,
                                    Predicate<String> contentTypePredicate,
                                    CacheControl cacheControl, Handler handler,
                                    IcyInputStream.IcyMetadataListener metadataListener,
                                    RequestProperties defaultRequestProperties) {
        // Passing true marks this source as network-backed for transfer listeners.
        super(true);
        this.okHttpClient = Assertions.checkNotNull(okHttpClient);
        this.userAgent = userAgent;
        this.contentTypePredicate = contentTypePredicate;
        this.cacheControl = cacheControl;
        this.defaultRequestProperties = defaultRequestProperties;
        requestProperties = new RequestProperties();

        _handler = handler;
        _metadataListener = metadataListener;
    }

    @Nullable
    @Override
    public Uri getUri() {
        // Reports the URL of the request that produced the response; after OkHttp follows
        // redirects, this can differ from the URL that was requested.
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        requestProperties.clear();
    }

    @Override
    public int getResponseCode() {
        // Returns -1 until a response exists, and again after the connection is closed.
        return response == null ? -1 : response.code();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {

        this.dataSpec = dataSpec;
        // Resets progress counters before the transfer is announced; bytesToSkip and bytesToRead
        // are set only once the response has been accepted.
        this.bytesRead = 0L;
        this.bytesSkipped = 0L;
        transferInitializing(dataSpec);

        Request request = null;
        ResponseBody responseBody = null;

        // Allows two attempts: each IOException decrements the count, and the second failure
        // becomes an HttpDataSourceException of type TYPE_OPEN. A success sets the count to 0 to
        // leave the loop.
        int retry = 2;

        while (retry > 0) {
            long position = dataSpec.position;
            Uri uri = dataSpec.uri;
            HttpUrl url = HttpUrl.parse(uri.toString());

            if (url == null) {
                throw new HttpDataSourceException("Malformed URL", dataSpec,
                        PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN);
            }

            Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .addHeader("icy-metadata", "1");

            if (this.cacheControl != null) {
                requestBuilder.cacheControl(this.cacheControl);
            }

            // Defaults go first and instance properties second; header replaces any earlier value
            // of the same name, so instance properties win.
            if (this.defaultRequestProperties != null) {
                for (Map.Entry<String, String> property : this.defaultRequestProperties.getSnapshot().entrySet()) {
                    requestBuilder.header(property.getKey(), property.getValue());
                }
            }

            for (Map.Entry<String, String> property : this.requestProperties.getSnapshot().entrySet()) {
                requestBuilder.header(property.getKey(), property.getValue());
            }

            long length = dataSpec.length;
            // If we request the whole resource, we don't have to add the Range header.
            if (!(position == 0L && length == -1L)) {
                // Position 100 with length 50 gives "bytes=100-149", and position 100 with unknown
                // length (-1) gives the open-ended "bytes=100-".
                String rangeString = "bytes=" + position + "-";
                if (length != -1L) {
                    rangeString += position + length - 1L;
                }
                requestBuilder.addHeader("Range", rangeString);
            }

            if (this.userAgent != null) {
                requestBuilder.addHeader("User-Agent", this.userAgent);
            }

            // Without the gzip flag, "identity" asks for an unencoded body, so the byte counts and
            // ranges here apply to the bytes actually read.
            if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
                requestBuilder.addHeader("Accept-Encoding", "identity");
            }

            RequestBody requestBody = null;
            if (dataSpec.httpBody != null) {
                requestBody = RequestBody.create(dataSpec.httpBody, null);
            } else if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
                // Force an empty body for POST requests. OkHttp will complain if we try to POST
                // without a body.
                requestBody = RequestBody.create(Util.EMPTY_BYTE_ARRAY, null);
            }

            requestBuilder.method(dataSpec.getHttpMethodString(), requestBody);

            request = requestBuilder.build();

            try {
                response = okHttpClient.newCall(request).execute();
                int icyMetaInt = 0;

                try {
                    // A missing header defaults to "0" and an unparsable one leaves 0; both mean
                    // no metadata interval. A positive value such as 16000 makes IcyInputStream
                    // strip a metadata block after every 16000 audio bytes.
                    icyMetaInt = Integer.parseInt(response.header("icy-metaint", "0"));
                } catch (NumberFormatException ignore) {}

                responseBody = response.body();
                if (responseBody == null) {
                    // Thrown inside the try, so a missing body counts as a failed attempt and is
                    // retried.
                    throw new IOException("Empty response body.");
                }

                if (icyMetaInt > 0) {
                    responseByteStream = new IcyInputStream(responseBody.byteStream(), this, icyMetaInt);
                } else {
                    responseByteStream = responseBody.byteStream();
                }

                retry = 0;
            } catch (IOException e) {
                Log.i("IcyHttpDataSource", "Unable to connect to " + uri + " (retry " + retry + ")", e);
                if (--retry == 0) {
                    throw new HttpDataSourceException("Unable to connect to " + uri, e, dataSpec,
                            PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN);
                }
            }
        }

        if (responseBody == null) {
            throw new HttpDataSourceException("Empty response body.", dataSpec,
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN);
        }

        int responseCode = this.response.code();
        // For a non-2xx status, reads the error body in full, captures the request headers and the
        // message, closes the connection, and throws InvalidResponseCodeException. Status 416 also
        // carries a POSITION_OUT_OF_RANGE cause.
        if (!this.response.isSuccessful()) {

            byte[] errorResponseBody;

            try {
                errorResponseBody = Util.toByteArray(Assertions.checkNotNull(this.responseByteStream));
            } catch (IOException e) {
                throw new HttpDataSourceException("Error ready non-2xx response body", e, dataSpec,
                        PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN);
            }

            Map<String, List<String>> headers = request.headers().toMultimap();
            String responseMessage = this.response.message();
            closeConnectionQuietly();
            IOException cause = responseCode == 416
                    ? new DataSourceException(DataSourceException.POSITION_OUT_OF_RANGE) : null;
            throw new InvalidResponseCodeException(responseCode,
                    responseMessage, cause, headers, dataSpec, errorResponseBody);
        }

        MediaType mediaType = responseBody.contentType();
        String contentType = mediaType != null ? mediaType.toString() : null;
        // A null predicate accepts every content type; a rejected type closes the connection
        // before throwing.
        if (this.contentTypePredicate != null && !this.contentTypePredicate.apply(contentType)) {
            closeConnectionQuietly();
            throw new InvalidContentTypeException(contentType, dataSpec);
        } else {
            // A 200 rather than 206 reply to a request at a non-zero position means the whole
            // resource is coming, so the first position bytes must be discarded; for example,
            // position 100 gives bytesToSkip 100.
            if (responseCode == 200 && dataSpec.position != 0L) {
                this.bytesToSkip = dataSpec.position;
            } else {
                this.bytesToSkip = 0L;
            }

            if (dataSpec.length != -1L) {
                this.bytesToRead = dataSpec.length;
            } else {
                long contentLength = responseBody.contentLength();
                // For example, Content-Length 1000 with 100 bytes to skip leaves 900 to read; an
                // unknown length stays -1.
                this.bytesToRead = contentLength != -1L ? contentLength - this.bytesToSkip : -1L;
            }

            this.opened = true;
            transferStarted(dataSpec);
            // Returns the readable length, or -1 when it is unknown.
            return this.bytesToRead;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            // Consumes pending skipped bytes before copying any data, so the caller's data starts
            // at the requested position.
            this.skipInternal();
            return this.readInternal(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, Assertions.checkNotNull(dataSpec),
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_READ);
        }
    }

    @Override
    public void close() throws HttpDataSourceException {
        // Reports transferEnded once per successful open; repeated calls do nothing.
        if (opened) {
            opened = false;
            transferEnded();
            closeConnectionQuietly();
        }
    }

    /**
     * Closes the body to release the connection, and clears the stream reference along with the
     * response.
     */
    public final void closeConnectionQuietly() {
        if (response != null) {
            ResponseBody body = response.body();
            if (body != null) {
                body.close();
            }
            response = null;
        }
        responseByteStream = null;
    }

    @Override
    public void onMetadataReceived(@Nullable String streamTitle, Map<String, String> metadata) {
        if (_metadataListener != null) {
            // IcyInputStream calls this on the thread reading the stream; posting moves the
            // listener call onto the handler's thread.
            Runnable r = () -> _metadataListener.onMetadataReceived(streamTitle, metadata);
            _handler.post(r);
        }
    }

    private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {

        // A zero-length request returns 0 without touching the stream.
        if (readLength == 0) {
            return 0;
        } else {
            if (this.bytesToRead != -1L) {
                long bytesRemaining = this.bytesToRead - this.bytesRead;
                if (bytesRemaining == 0L) {
                    return -1;
                }

                // Caps the read at what remains: with 900 expected, 850 already read and 4096
                // requested, only 50 are read. When 0 remain, the method returns -1 above.
                readLength = (int)Math.min(readLength, bytesRemaining);
            }

            int read = Util.castNonNull(this.responseByteStream).read(buffer, offset, readLength);
            // When the length is known, end of stream before the expected count raises
            // EOFException; when it is unknown, it is a normal end (-1).
            if (read == -1) {
                if (this.bytesToRead != -1L) {
                    throw new EOFException();
                } else {
                    return -1;
                }
            } else {
                this.bytesRead += (long)read;
                this.bytesTransferred(read);
                return read;
            }
        }
    }

    /**
     * Scratch space for discarded bytes, so each skip read takes at most 4096 bytes from the
     * stream.
     */
    public static final byte[] SKIP_BUFFER = new byte[4096];
    public final void skipInternal() throws IOException {
        // Loops until bytesSkipped reaches bytesToSkip; a skip of 10000, for example, takes reads
        // of up to 4096, 4096 and 1808. Each skipped byte is reported as transferred, an interrupt
        // raises InterruptedIOException, and end of stream before the target raises EOFException.
        if (this.bytesSkipped != this.bytesToSkip) {
            while(true) {
                if (this.bytesSkipped != this.bytesToSkip) {
                    int readLength = (int)Math.min(this.bytesToSkip - this.bytesSkipped, (long)SKIP_BUFFER.length);
                    int read = Util.castNonNull(this.responseByteStream).read(SKIP_BUFFER, 0, readLength);
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException();
                    }

                    if (read != -1) {
                        this.bytesSkipped += (long)read;
                        this.bytesTransferred(read);
                        continue;
                    }

                    throw new EOFException();
                }

                return;
            }
        }
    }
}
