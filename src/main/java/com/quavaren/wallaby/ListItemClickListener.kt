/*
 * Forwards a click on a view to the list feature as an item click at the stored position, with
 * that position's adapter id and no parent view.
 */
package com.quavaren.wallaby

import android.view.View
import android.widget.Adapter
import com.quavaren.wallaby.feature.ListFeatureInterface

class ListItemClickListener(private val lfi: ListFeatureInterface, private val index: Int, private val adapter: Adapter) : View.OnClickListener {
    override fun onClick(view: View) {
        lfi.onListItemClick(null, view, index, adapter.getItemId(index))
    }
}
