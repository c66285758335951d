/*
 * Draws thin solid lines between the items of a RecyclerView laid out in one direction.
 * getItemOffsets opens a gap of _size pixels before every item except adapter position 0, and
 * onDraw paints a rectangle into each gap. Each line is inset by the start and end margins across
 * the list's width or height. Both methods read the same final fields set in the constructor.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A line divider component for a RecyclerView.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration
{
    /**
     * Margins are in pixels and shorten each line at its two ends; orientation chooses lines above
     * items or lines to their left.
     */
    public DividerItemDecoration (Context context, @ColorInt int color, int startMargin, int endMargin, int orientation) {
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        _orientation = orientation;
        // 1dp in pixels, rounded
        final float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: a density of 2.625 gives (int)3.125 = 3 pixels,
        // and 0.75 gives (int)1.25 = 1.
        _size = (int)(density + 0.5f);
        _paint = new Paint();
        _paint.setColor(color);
        _startMargin = startMargin;
        _endMargin = endMargin;
    }

    @Override
    public void getItemOffsets (Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the side before the item is offset, so the first item sits flush and each line
        // falls between two neighbours.
        if (parent.getChildAdapterPosition(view) != 0) {
            if (_orientation == LinearLayoutManager.VERTICAL) {
                outRect.top = _size;
            }
            else {
                // LinearLayoutManager.HORIZONTAL
                outRect.left = _size;
            }
        }
    }

    @Override
    public void onDraw (Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        final Paint paint = _paint;
        final int size = _size;
        final int endMargin = _endMargin;
        // One Rect is reused for every frame and child, so drawing allocates nothing.
        final Rect rect = _bounds;
        final int startMargin = _startMargin;
        if (_orientation == LinearLayoutManager.VERTICAL) {
            rect.left = parent.getPaddingLeft() + startMargin;
            rect.right = parent.getWidth() - parent.getPaddingRight() - endMargin;
            // Starts at child index 1, so the first attached child never gets a line, whatever its
            // adapter position.
            for (int i = 1, child_count = parent.getChildCount(); i < child_count; ++ i) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                // The line's bottom edge sits at the child's top minus its margin: with top 120,
                // margin 0 and size 3 it covers 117 to 120, which is the gap opened by
                // getItemOffsets.
                final int bottom = child.getTop() - params.topMargin;
                rect.top = rect.bottom = bottom;
                rect.top -= size;
                canvas.drawRect(rect, paint);
            }
        }
        else {
            // LinearLayoutManager.HORIZONTAL
            rect.top = parent.getPaddingTop() + startMargin;
            rect.bottom = parent.getHeight() - parent.getPaddingBottom() - endMargin;
            for (int i = 1, child_count = parent.getChildCount(); i < child_count; ++ i) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                final int right = child.getLeft() - params.leftMargin;
                rect.left = rect.right = right;
                rect.left -= size;
                canvas.drawRect(rect, paint);
            }
        }
    }

    public final int _orientation;
    public final Paint _paint;
    public final int _size;
    public final int _startMargin;
    public final int _endMargin;
    public final Rect _bounds = new Rect();
}
