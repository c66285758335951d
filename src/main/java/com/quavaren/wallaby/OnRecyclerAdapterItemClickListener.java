/*
 * Callback contract that passes a tapped item's view, adapter position and id to the listener.
 */
package com.quavaren.wallaby;

import android.view.View;

/**
 * Item clicks from a RecyclerView adapter.
 */
public interface OnRecyclerAdapterItemClickListener {
    void onItemClick(View view, int position, long id);
}
