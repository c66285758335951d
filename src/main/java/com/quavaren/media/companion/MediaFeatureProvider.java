package com.quavaren.media.companion;

import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

/**
 * Interface for providing optional media features such as HTTP caching and logging.
 */
public interface MediaFeatureProvider {

    /**
     * Return a non-null value to enable caching of HTTP redirects; null by default.
     */
    default Long cacheHttpRedirects() {
        return null;
    }

    /**
     * Return a custom user-agent string, or null for the default.
     */
    default String provideUserAgent() {
        return null;
    }

    /**
     * Return a shared {@link OkHttpClient} for media services.
     */
    OkHttpClient provideOkHttpClient();

    /**
     Whether HTTP range requests should be kept out of the cache. Defaults to true.
     */
    default boolean preventCachingOfHttpRangeRequests() {
        return true;
    }

    /**
     * Return a shared {@link MediaLogger} for logging exceptions.
     */
    MediaLogger provideMediaLogger();

    /**
     * Handles exceptions reported by the media components.
     */
    interface MediaLogger {
        /**
         * Log a handled exception.
         */
        void onHandledException(Exception exception);
    }

    /**
     * Return a shared Picasso instance for loading images, or null when none is provided. Null is
     * the default.
     */
    default Picasso providePicasso() {
        return null;
    }
}
