/*
 * Two-method store: set records a value for a key, and get reads it back.
 */
package com.quavaren.media.interceptors

/**
 * Where a URL last redirected to.
 */
internal interface RedirectCache<K, V> {

    fun get(key: K): V?

    fun set(key: K, value: V)

}
