/*
 * Creates IcyHttpDataSource instances for ExoPlayer, passing each the factory's default request
 * properties and null for every other constructor argument.
 */
package com.quavaren.media.exo;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.upstream.HttpDataSource;

public final class IcyHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    @NonNull
    @Override
    public final HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        return new IcyHttpDataSource(null, null, null, null, null, null, defaultRequestProperties);
    }
}
