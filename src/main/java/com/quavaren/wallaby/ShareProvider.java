/*
 * The two calls a host answers: shareItem accepts any Shareable, and getStoreUrl returns a string.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;

/**
 * Implemented by host activities: shares items and gives the app's store link.
 */
public interface ShareProvider {
    void shareItem(Shareable shareable);

    String getStoreUrl();
}
