/*
 * One click listener maps an integer selector to a no-argument handler on the stored target:
 * weather turn-on, the empty-feature button, the Facebook or Twitter post button, or an RSS item
 * click. Any selector outside 0 to 3 is treated as the Twitter case, and the target must match the
 * selector's type.
 */
package com.quavaren.wallaby;

import android.view.View;

final class FragmentClickListener implements View.OnClickListener {

    private final int classId;
    private final Object target;

    FragmentClickListener(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (classId) {
            case 0:
                ((WeatherFragment) target).onTurnOnClick();
                break;
            case 1:
                ((EmptyFeatureFragment) target).onButtonClick();
                break;
            case 2:
                ((FacebookPostListFragment) target).onPostButtonClick();
                break;
            case 3:
                ((RssFeedFragment.ItemViewHolder) target).onItemClick();
                break;
            default:
                ((TwitterPostListFragment) target).onPostButtonClick();
                break;
        }
    }
}
