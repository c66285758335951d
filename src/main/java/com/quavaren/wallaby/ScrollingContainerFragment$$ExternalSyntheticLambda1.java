package com.quavaren.wallaby;

import android.view.View;

import com.quavaren.wallaby.feature.ListFeatureInterface;

/**
 * Captures the position and id when the item is bound, so a click reports those values even if the
 * list changes later.
 */
public final class ScrollingContainerFragment$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final ListFeatureInterface listFeature;
    public final Integer position;

    public final long id;

    public ScrollingContainerFragment$$ExternalSyntheticLambda1(ListFeatureInterface listFeatureInterface, Integer num, long j) {
        this.listFeature = listFeatureInterface;
        this.position = num;
        this.id = j;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = ScrollingContainerFragment.classInitFlag;
        // The AdapterView argument is always null, so onListItemClick must not rely on it.
        this.listFeature.onListItemClick(null, view, this.position.intValue(), this.id);
    }
}
