/*
 * Plays a web radio address that may point to a pls or m3u playlist, on top of a wrapped
 * HttpDataSource. On the first open it adds an HLS address to the entry list as is; for any other
 * address it fetches the body with OkHttp, finds the playlist type from the Content-Type and then
 * from the path's extension, and puts the stream addresses in that list. It then opens one entry
 * at a time through the wrapped source and moves to the next entry when opening fails. Reads,
 * response headers, URI and response code come from the wrapped source, and request properties set
 * here go to both the OkHttp request and the wrapped source.
 */
package com.quavaren.media.exo;

import static com.google.android.exoplayer2.util.Assertions.checkNotNull;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.common.net.HttpHeaders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

// Supports playlist formats .m3u and .pls, otherwise treats stream as non-playlist and plays directly
public class PlaylistHttpDataSource extends BaseDataSource implements HttpDataSource {

    // Matches the stream entries of a pls playlist, e.g. "File1=..."
    public static final Pattern PATTERN_PLS = Pattern.compile("^File\\d+=(.*)$", Pattern.CASE_INSENSITIVE);
    // MIME types of pls playlists
    public static final String[] MIME_TYPE_PLS = { "audio/x-scpls" };
    // MIME types of m3u playlists
    public static final String[] MIME_TYPE_M3U = { "audio/x-mpegurl", "audio/mpegurl", "application/x-mpegurl", "application/mpegurl" };

    private static final String TAG = "PlaylistHttpDataSource";

    /**
     * Does all media I/O; the OkHttp client below is only used to fetch the playlist itself.
     */
    public final HttpDataSource _wrappedDataSource;
    public final OkHttpClient _okHttpClient;
    public final String _userAgent;
    public final CacheControl _cacheControl;
    public final HttpDataSource.RequestProperties _defaultRequestProperties;
    /**
     * Per-instance properties from setRequestProperty, applied after the defaults on the playlist
     * request.
     */
    public final HttpDataSource.RequestProperties _requestProperties;
    /**
     * The DataSpec from the latest open, used by makeDataSpec as the template for each entry's
     * request.
     */
    public DataSpec _dataSpec;
    /**
     * Stream addresses in playlist order; filled only once, on the first open.
     */
    public final ArrayList<String> _playlistItems;
    /**
     * Index into _playlistItems of the entry being tried or playing; -1 means the list has not
     * been built yet.
     */
    public int _currentItem = -1;

    public PlaylistHttpDataSource(OkHttpClient client, String userAgent, CacheControl cacheControl,
                                  HttpDataSource wrappedDataSource,
                                  RequestProperties defaultRequestProperties) {
        // Marks this source as network-backed for BaseDataSource.
        super(true);
        _okHttpClient = checkNotNull(client);
        _userAgent = userAgent;
        _cacheControl = cacheControl;
        _defaultRequestProperties = defaultRequestProperties;
        _requestProperties = new RequestProperties();
        _wrappedDataSource = checkNotNull(wrappedDataSource);
        _playlistItems = new ArrayList<> ();
    }

    public static boolean inferIsPlaylist(String uriString) {

        if (uriString == null)
            return false;

        if (uriString.endsWith(".pls") || uriString.endsWith(".m3u"))
            return true;

        return false;
    }

    /**
     * Only the wrapped source is closed; the list and _currentItem are kept, so a later open
     * starts again from the current entry without fetching the playlist.
     */
    @Override
    public void close() throws HttpDataSourceException {

        _wrappedDataSource.close();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return _wrappedDataSource.getResponseHeaders();
    }

    @Override
    public Uri getUri() {
        return _wrappedDataSource.getUri();
    }

    /**
     * Copies every field of the last DataSpec except the URI, which is taken from the current
     * entry, so position, headers and flags carry over to each entry. Returns null before the list
     * exists; _dataSpec must already be set, which open does first.
     */
    public final DataSpec makeDataSpec() {
        if (_currentItem == -1) {
            return null;
        }
        String uriString = _playlistItems.get(_currentItem);
        Uri uri =  Uri.parse(uriString);
        DataSpec dataSpec =
                new DataSpec.Builder()
                        .setUri(uri)
                        .setUriPositionOffset(_dataSpec.uriPositionOffset)
                        .setHttpMethod(_dataSpec.httpMethod)
                        .setHttpBody(_dataSpec.httpBody)
                        .setHttpRequestHeaders(_dataSpec.httpRequestHeaders)
                        .setPosition(_dataSpec.position)
                        .setLength(_dataSpec.length)
                        .setKey(_dataSpec.key)
                        .setFlags(_dataSpec.flags)
                        .setCustomData(_dataSpec.customData)
                        .build();

        return dataSpec;
    }

    @Override
    public long open(final DataSpec dataSpec) throws HttpDataSourceException {

        // Must be stored before the loop below, because makeDataSpec reads it.
        _dataSpec = dataSpec;

        // The list is built only on the first open of this instance; later opens go straight to
        // the loop.
        if (_currentItem == -1) {

            //HLS stream.  Just pass it through.
            if (Util.inferContentType(dataSpec.uri.getLastPathSegment()) == C.TYPE_HLS) {
                // An address whose last segment is, for example, "live.m3u8" counts as HLS and
                // becomes the only entry, so it is handed to the wrapped source without being
                // fetched here.
                _playlistItems.add(dataSpec.uri.toString());
                _currentItem = 0;
            } else { // this may be a playlist.  Get it.
                HttpUrl httpUrl = HttpUrl.parse(dataSpec.uri.toString());

                // HttpUrl.parse returns null for anything that is not an http or https URL.
                if(httpUrl == null) {
                    throw new HttpDataSourceException("Malformed URL", dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN);
                }

                // Create and open a connection
                final Request.Builder requestBuilder = new Request.Builder().url(httpUrl);

                // Apply cache control if configured
                if (_cacheControl != null) {
                    requestBuilder.cacheControl(_cacheControl);
                }

                // Each header goes to both the playlist request and the wrapped source, so the
                // entries opened later carry the same headers.
                if (_defaultRequestProperties != null) {
                    for (Map.Entry<String, String> property : _defaultRequestProperties.getSnapshot().entrySet()) {
                        requestBuilder.header(property.getKey(), property.getValue());
                        _wrappedDataSource.setRequestProperty(property.getKey(), property.getValue());
                    }
                }

                // Applied after the defaults, so header() lets a per-instance value replace a
                // default with the same name.
                for (Map.Entry<String, String> property : _requestProperties.getSnapshot().entrySet()) {
                    requestBuilder.header(property.getKey(), property.getValue());
                    _wrappedDataSource.setRequestProperty(property.getKey(), property.getValue());
                }

                if (_userAgent != null) {
                    // addHeader appends instead of replacing, so a User-Agent from the properties
                    // above is kept alongside this one.
                    requestBuilder.addHeader(HttpHeaders.USER_AGENT, _userAgent);
                }

                RequestBody requestBody = null;
                if (dataSpec.httpBody != null) {
                    requestBody = RequestBody.create(dataSpec.httpBody, /* contentType= */ null);
                } else if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
                    // Empty body for POST requests without one
                    requestBody = RequestBody.create(Util.EMPTY_BYTE_ARRAY, /* contentType= */ null);
                }
                // A GET with no body passes a null RequestBody; a POST without one gets an empty
                // body from the branch above.
                requestBuilder.method(dataSpec.getHttpMethodString(), requestBody);

                Request request = requestBuilder.build();
                Response response = null;
                Reader responseByteStream = null;
                ResponseBody responseBody = null;
                try {
                    // A failed call and a missing body are both reported as a TYPE_OPEN failure
                    // for the playlist address.
                    response = _okHttpClient.newCall(request).execute();
                    responseBody = response.body();
                    if (responseBody == null) {
                        throw new IOException("Empty response body.");
                    }
                    responseByteStream = responseBody.charStream();
                } catch (IOException e) {
                    throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN );
                }

                // Check for a valid response code.
                int responseCode = response.code();
                // For a non-2xx reply the whole error body is read in 8192-char chunks, turned
                // into bytes with the platform charset and attached to
                // InvalidResponseCodeException together with the headers; a 416 reply also gets a
                // read-position-out-of-range cause.
                if (!response.isSuccessful()) {
                    Reader errorStream = responseByteStream;
                    byte[] errorResponseBytes;
                    try {
                        Reader errorReader = checkNotNull(errorStream);
                        char[] buffer = new char[8192];
                        StringBuilder errorBody = new StringBuilder();
                        int read;
                        while ((read = errorReader.read(buffer, 0, 8192)) != -1) {
                            errorBody.append(buffer, 0, read);
                        }
                        errorResponseBytes = errorBody.toString().getBytes();
                    } catch (IOException e) {
                        throw new HttpDataSourceException("Error reading non-2xx response body",
                                e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN );
                    }
                    Map<String, List<String>> headers = response.headers().toMultimap();
                    responseBody.close();
                    IOException cause = null;
                    if (responseCode == 416 /*requested range not satisfiable*/) {
                        cause = new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
                    }
                    InvalidResponseCodeException exception = new InvalidResponseCodeException(responseCode, response.message(), cause, headers, dataSpec, errorResponseBytes);
                    throw exception;
                }

                // Local codes for the detected type; OTHER and UNKNOWN both end in the
                // direct-stream branch below.
                final int UNKNOWN_PLAYLIST_TYPE = 0;
                final int PLS_PLAYLIST_TYPE = 1;
                final int M3U_PLAYLIST_TYPE = 2;
                // open a non-playlist just attempt to open it anyway
                final int OTHER_PLAYLIST_TYPE = 3;

                //get the media type and the file extension so we can determine the playlist type
                int playlistType = UNKNOWN_PLAYLIST_TYPE;
                // Parameters are dropped, so "audio/x-scpls; charset=utf-8" becomes
                // "audio/x-scpls" and matches pls; the comparison with the listed MIME types is
                // case-sensitive.
                MediaType contentType = responseBody.contentType();
                if (contentType != null) {

                    String mimeType = contentType.type() + "/" + contentType.subtype();
                    for (String pls : MIME_TYPE_PLS) {
                        if (pls.equals(mimeType)) {
                            playlistType = PLS_PLAYLIST_TYPE;
                            break;
                        }
                    }

                    if (playlistType == UNKNOWN_PLAYLIST_TYPE) {
                        for (String m3u : MIME_TYPE_M3U) {
                            if (m3u.equals(mimeType)) {
                                playlistType = M3U_PLAYLIST_TYPE;
                                break;
                            }
                        }
                    }

                }

                if (playlistType == UNKNOWN_PLAYLIST_TYPE) {
                    String fileExtension = dataSpec.uri.getLastPathSegment();
                    if (fileExtension != null) {
                        if (fileExtension.endsWith(".pls")) {
                            playlistType = PLS_PLAYLIST_TYPE;
                        } else if (fileExtension.endsWith(".m3u")) {
                            playlistType = M3U_PLAYLIST_TYPE;
                        } else {
                            playlistType = OTHER_PLAYLIST_TYPE;
                        }
                    }
                }

                if (playlistType == PLS_PLAYLIST_TYPE) {
                    //parse stream parts from playlist
                    String line;
                    try {
                        BufferedReader r = new BufferedReader(responseByteStream);

                        while ((line = r.readLine()) != null) {
                            Matcher matcher = PATTERN_PLS.matcher(line);
                            if (matcher.matches()) {
                                _playlistItems.add(matcher.group(1));
                            }
                        }

                        // If no line matched, the list stays empty and the loop below falls
                        // through to the final exception.
                        _currentItem = 0;

                    } catch (IOException e) {
                        responseBody.close();
                        throw new HttpDataSourceException( "Error while parsing pls playlist: " + dataSpec.uri, e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN );
                    }
                } else if (playlistType == M3U_PLAYLIST_TYPE) {
                    String line;
                    try {
                        BufferedReader r = new BufferedReader(responseByteStream);

                        while ((line = r.readLine()) != null) {
                            // Every non-empty line not starting with "#" counts as an entry, so
                            // "#EXTM3U" and "#EXTINF" lines are skipped but a line of spaces is
                            // kept.
                            if ((line.length() > 0) && (!line.startsWith("#"))) {
                                _playlistItems.add(line);
                            }
                        }

                        _currentItem = 0;

                    } catch (IOException e) {
                        responseBody.close();
                        throw new HttpDataSourceException("Error while parsing m3u playlist: " + dataSpec.uri, e, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN );
                    }
                } else {
                    // Neither playlist type: the fetched body is dropped and the original address
                    // becomes the only entry for the wrapped source.
                    responseBody.close();
                    Log.d(TAG, "Unknown playlist format at "
                            + dataSpec.uri + ", will try to open as stream.");
                    // Just try with the wrapped data source.
                    _playlistItems.add(dataSpec.uri.toString());
                    _currentItem = 0;
                }
            }
        }

        // Each failure with HttpDataSourceException advances to the next entry; any other
        // exception leaves the loop without advancing. On success _currentItem stays on the entry
        // that opened, so a reopen after close tries that one first.
        while(_currentItem < _playlistItems.size()) {
            try {
                return _wrappedDataSource.open(makeDataSpec());
            } catch (HttpDataSourceException ex) {
                Log.i(TAG,"Exception opening playlist item " + _currentItem + ": " + _playlistItems.get(_currentItem), ex);
                _currentItem++;
            }
        }

        // Reached when every entry failed; _currentItem then equals the list size, so later opens
        // on this instance come straight here.
        throw new HttpDataSourceException( "Unable to connect to any item in "  + dataSpec.uri, dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN );
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        // Bytes come only from the wrapped source's currently open entry.
        return _wrappedDataSource.read(buffer, offset, readLength);
    }

    @Override
    public void setRequestProperty(String name, String value) {

        // Stored here for the next playlist fetch and passed on at once to the wrapped source for
        // the media requests.
        checkNotNull(name);
        checkNotNull(value);
        _requestProperties.set(name, value);
        _wrappedDataSource.setRequestProperty(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        // Removes the name from both places, but not from the default properties applied in open.
        _requestProperties.remove(name);
        _wrappedDataSource.clearRequestProperty(name);
    }

    @Override
    public void clearAllRequestProperties() {
        // Clears both places; default properties still apply on the next playlist fetch.
        _requestProperties.clear();
        _wrappedDataSource.clearAllRequestProperties();
    }

    @Override
    public int getResponseCode() {
        return _wrappedDataSource.getResponseCode();
    }


}
