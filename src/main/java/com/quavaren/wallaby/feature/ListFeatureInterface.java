/*
 * Lets a container embed a list feature's adapter and send item clicks back to the fragment that
 * owns the list.
 */
package com.quavaren.wallaby.feature;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * A list feature fragment whose items a scrolling container can show inline.
 */
public interface ListFeatureInterface {

    interface OnListFeatureReadyListener {
        void onListFeatureReady(ListFeatureInterface fragment, Feature feature, Adapter adapter);

        void onListFeatureWillReload(ListFeatureInterface fragment, Feature feature, Adapter adapter);
    }

    void setOnListFeatureReadyListener(OnListFeatureReadyListener listener);

    void onListItemClick(ListView listView, View view, int position, long id);

    /**
     * A click on an item shown outside the fragment's own list.
     */
    default void onListFeatureItemClicked(int position, long id) {
        // The list and the view are null here, so onListItemClick has to work from position and id
        // alone.
        onListItemClick(null, null, position, id);
    }
}
