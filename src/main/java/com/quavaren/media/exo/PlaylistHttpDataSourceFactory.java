/*
 * Builds a PlaylistHttpDataSource for each request, each wrapping a new source from the wrapped
 * factory while sharing one OkHttp client, user agent and cache control.
 */
package com.quavaren.media.exo;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

public class PlaylistHttpDataSourceFactory extends HttpDataSource.BaseFactory{

    public final OkHttpClient _okHttpClient;
    public final String _userAgent;
    public final CacheControl _cacheControl;
    public final HttpDataSource.Factory _wrappedFactory;

    /**
     * A null cache control means no Cache-Control header on the playlist request.
     */
    public PlaylistHttpDataSourceFactory(OkHttpClient okHttpClient, String userAgent, HttpDataSource.Factory wrappedFactory) {
        this(okHttpClient, userAgent, /* cacheControl= */ null, wrappedFactory);
    }

    public PlaylistHttpDataSourceFactory(OkHttpClient okHttpClient, String userAgent, CacheControl cacheControl, HttpDataSource.Factory wrappedFactory) {
       _okHttpClient = okHttpClient;
       _userAgent = userAgent;
       _cacheControl = cacheControl;
       _wrappedFactory = wrappedFactory;
    }

    /**
     * Called by BaseFactory, which supplies its default request properties; these go to the
     * playlist source, which also copies them to the wrapped source when it fetches a playlist.
     */
    @Override
    public final HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        return new PlaylistHttpDataSource(_okHttpClient, _userAgent, _cacheControl, _wrappedFactory.createDataSource(), defaultRequestProperties);
    }

}
