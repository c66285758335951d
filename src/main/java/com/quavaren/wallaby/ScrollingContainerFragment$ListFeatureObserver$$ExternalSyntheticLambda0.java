package com.quavaren.wallaby;

import android.view.View;
import android.widget.Adapter;

/**
 * Keeps only the position; the item id is read from the adapter when the click happens.
 */
public final class ScrollingContainerFragment$ListFeatureObserver$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final ScrollingContainerFragment.ListFeatureObserver listFeatureObserver;
    public final int position;

    public ScrollingContainerFragment$ListFeatureObserver$$ExternalSyntheticLambda0(ScrollingContainerFragment.ListFeatureObserver listFeatureObserver, int i) {
        this.listFeatureObserver = listFeatureObserver;
        this.position = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ScrollingContainerFragment.ListFeatureObserver listFeatureObserver = this.listFeatureObserver;
        Adapter adapter = listFeatureObserver._adapter;
        int i = this.position;
        // An adapter that has shrunk since binding may fail for a position that is now past its
        // end.
        long itemId = adapter.getItemId(i);
        // The AdapterView argument is always null.
        listFeatureObserver._fragment.onListItemClick(null, view, i, itemId);
    }
}
