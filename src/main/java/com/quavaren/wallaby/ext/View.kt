/*
 * Adjusts a view's ConstraintLayout constraints in one call.
 */
package com.quavaren.wallaby.ext

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Edits this ConstraintLayout child's layout params in place and sets them back, so the parent
 * lays out again.
 */
fun View.applyConstraintLayoutParams(block: (ConstraintLayout.LayoutParams) -> Unit) {
    // The cast throws ClassCastException when the params are not ConstraintLayout params.
    layoutParams = (layoutParams as ConstraintLayout.LayoutParams).also(block)
}
