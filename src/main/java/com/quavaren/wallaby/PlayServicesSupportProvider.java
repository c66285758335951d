/*
 * Lets a fragment ask its host to start a resolvable Play services request and get the outcome
 * back under a request code it chose.
 */
package com.quavaren.wallaby;

import android.content.IntentSender;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * Implemented by host activities: runs a Play services resolution (e.g. turning location on) and
 * hands the result to the fragment.
 */
public interface PlayServicesSupportProvider {
    /**
     * The request code is how the result is matched to this resolution; sending the resolution
     * intent can fail with SendIntentException.
     */
    void startResolutionForResult(Fragment fragment, ResolvableApiException exception, int requestCode) throws IntentSender.SendIntentException;
}
