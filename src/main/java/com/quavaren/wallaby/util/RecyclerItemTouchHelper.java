/*
 * Swipe-to-delete behaviour for RecyclerView rows. Items can only be swiped left and dragging is
 * disabled. While a row slides, the uncovered strip is painted with the delete background colour
 * and a delete icon is drawn near the right edge, centred vertically. Subclasses still supply the
 * swipe handling that ItemTouchHelper.Callback leaves abstract.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.wallaby.R;

public abstract class RecyclerItemTouchHelper extends ItemTouchHelper.Callback {

    public final int backgroundColor;
    public final Paint mClearPaint;
    public final Drawable deleteDrawable;
    public final int intrinsicWidth;
    public final int intrinsicHeight;
    public final ColorDrawable mBackground = new ColorDrawable();

    /**
     * Loads the colour and icon once; if the icon resource yields null, its size is taken as zero
     * and the icon is not drawn later.
     */
    public RecyclerItemTouchHelper(Context context) {
        backgroundColor = ContextCompat.getColor(context, R.color.delete_background);
        mClearPaint = new Paint();
        // CLEAR mode erases the pixels under the rectangle instead of painting a colour.
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        deleteDrawable = ContextCompat.getDrawable(context, R.drawable.ic_delete_white_24dp);
        if (deleteDrawable != null) {
            intrinsicWidth = deleteDrawable.getIntrinsicWidth();
            intrinsicHeight = deleteDrawable.getIntrinsicHeight();
        } else {
            intrinsicWidth = 0;
            intrinsicHeight = 0;
        }
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        // The fraction of the row width the item must travel before release counts as a swipe.
        return 0.7f;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();
        // When the item is at rest and no finger is down, only the clear paint is applied over the
        // strip to the right of the item's edge, and the background and icon are skipped.
        if (dX == 0 && !isCurrentlyActive) {
            c.drawRect(itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom(), mClearPaint);

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }

        mBackground.setColor(backgroundColor);
        // dX is negative for a left swipe, so the background runs from the item's right edge back
        // by the swipe distance; for example, a right edge of 1080 and a dX of -300 give a left
        // edge of 780.
        mBackground.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        mBackground.draw(c);

        if (deleteDrawable != null) {
            int deleteTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            // The horizontal margin equals the vertical inset, so the icon sits the same distance
            // from the top and from the right edge. For example, a height of 72 and a 24px icon
            // give a margin of 24, so the icon spans right-48 to right-24 and top+24 to top+48.
            int deleteMargin = (itemHeight - intrinsicHeight) / 2;
            int deleteLeft = itemView.getRight() - deleteMargin - intrinsicWidth;
            int deleteRight = itemView.getRight() - deleteMargin;
            int deleteBottom = deleteTop + intrinsicHeight;

            deleteDrawable.setBounds(deleteLeft, deleteTop, deleteRight, deleteBottom);
            deleteDrawable.draw(c);
        }
    }
}
