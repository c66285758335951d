/*
 * Built from a search query and its extras; isAny is fixed at construction from whether the query
 * is null or empty.
 */
package com.quavaren.wallaby.auto;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * The query of a media-session search. An empty query ("play music on ...") asks for anything.
 */
public final class VoiceSearchParams {

    public final String query;
    public final boolean isAny;

    public VoiceSearchParams(String query, Bundle extras) {
        this.query = query;
        // A null query counts as empty, so a missing query also asks for anything.
        isAny = TextUtils.isEmpty(query);
    }

    @NonNull
    @Override
    public String toString() {
        return "query=" + query + " isAny=" + isAny;
    }
}
