/*
 * Adjusts a TextView's maxLines after each height change so that it shows only whole lines that
 * fit inside its padded height. On each layout pass it lays the text out at the current width and
 * moves maxLines by at most one line per pass.
 */
@file:JvmName("TextViewKt")

package com.quavaren.wallaby.ext

import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import android.widget.TextView

fun TextView.noPartialLines() {
    // Track the previous view height so layout passes without a height change are skipped.
    var previousHeight = 0
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            if (previousHeight == height) return
            previousHeight = height

            val lines = maxLines
            // Unlimited maxLines is left alone, since there is no line count to step.
            if (lines == Int.MAX_VALUE) return

            val availableWidth = width - paddingLeft - paddingRight
            val textHeight = getTextHeight(text, lineHeight, lines, paint, availableWidth)
            val availableHeight = height - paddingTop - paddingBottom

            // Example: a padded height of 100, lineHeight 30 and maxLines 4 with four lines of
            // text give 120 > 100, so maxLines drops to 3.
            if (textHeight > availableHeight) {
                maxLines = lines - 1
            } else if (textHeight + lineHeight < availableHeight) {
                maxLines = lines + 1
            }
        }
    })
}

/**
 * Height of text laid out in width, counting at most maxLines lines of lineHeight.
 */
private fun getTextHeight(text: CharSequence, lineHeight: Int, maxLines: Int, paint: TextPaint, width: Int): Int {
    // Width is clamped at 0 because the padding can exceed the view width.
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, maxOf(width, 0)).build()
    return minOf(layout.lineCount, maxLines) * lineHeight
}
