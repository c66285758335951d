package com.quavaren.wallaby;

import android.view.View;

import com.quavaren.wallaby.databinding.FragmentRssFeedBinding;

/**
 * One click listener class serves several buttons, chosen by the id given at construction.
 */
public final class RssFeedFragment$$ExternalSyntheticLambda2 implements View.OnClickListener {
    public final int $r8$classId;

    public final RssFeedFragment rssFeedFragment;

    public RssFeedFragment$$ExternalSyntheticLambda2(RssFeedFragment rssFeedFragment, int i) {
        this.$r8$classId = i;
        this.rssFeedFragment = rssFeedFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 to 3 act only when the clicked view is not already selected, so a repeat tap does
        // not trigger update.
        switch (this.$r8$classId) {
            // Id 0 selects button 2 and clears button 3 and the all button.
            case 0:
                RssFeedFragment rssFeedFragment = this.rssFeedFragment;
                FragmentRssFeedBinding fragmentRssFeedBinding = rssFeedFragment.binding;
                int i = RssFeedFragment.classInitFlag;
                if (!view.isSelected()) {
                    fragmentRssFeedBinding.rssFeedButton2.setSelected(true);
                    fragmentRssFeedBinding.rssFeedButton3.setSelected(false);
                    fragmentRssFeedBinding.rssFeedAllButton.setSelected(false);
                    rssFeedFragment.update(true);
                    return;
                }
                return;
            // Ids 1, 2 and 3 all select button 3 and clear button 2 and the all button; they
            // differ only in the order the calls are made.
            case 1:
                RssFeedFragment rssFeedFragment2 = this.rssFeedFragment;
                FragmentRssFeedBinding fragmentRssFeedBinding2 = rssFeedFragment2.binding;
                int i2 = RssFeedFragment.classInitFlag;
                if (!view.isSelected()) {
                    View rssFeedButton2 = fragmentRssFeedBinding2.rssFeedButton2;
                    fragmentRssFeedBinding2.rssFeedButton3.setSelected(true);
                    rssFeedButton2.setSelected(false);
                    fragmentRssFeedBinding2.rssFeedAllButton.setSelected(false);
                    rssFeedFragment2.update(true);
                    return;
                }
                return;
            case 2:
                RssFeedFragment rssFeedFragment3 = this.rssFeedFragment;
                FragmentRssFeedBinding fragmentRssFeedBinding3 = rssFeedFragment3.binding;
                int i3 = RssFeedFragment.classInitFlag;
                if (!view.isSelected()) {
                    fragmentRssFeedBinding3.rssFeedButton3.setSelected(true);
                    fragmentRssFeedBinding3.rssFeedButton2.setSelected(false);
                    fragmentRssFeedBinding3.rssFeedAllButton.setSelected(false);
                    rssFeedFragment3.update(true);
                    return;
                }
                return;
            case 3:
                RssFeedFragment rssFeedFragment4 = this.rssFeedFragment;
                FragmentRssFeedBinding fragmentRssFeedBinding4 = rssFeedFragment4.binding;
                int i4 = RssFeedFragment.classInitFlag;
                if (!view.isSelected()) {
                    View rssFeedButton2 = fragmentRssFeedBinding4.rssFeedButton2;
                    fragmentRssFeedBinding4.rssFeedButton3.setSelected(true);
                    rssFeedButton2.setSelected(false);
                    fragmentRssFeedBinding4.rssFeedAllButton.setSelected(false);
                    rssFeedFragment4.update(true);
                    return;
                }
                return;
            // Any id from 4 up goes to onShowAllClick, with no check of the selection state.
            default:
                RssFeedFragment rssFeedFragment5 = this.rssFeedFragment;
                int i5 = RssFeedFragment.classInitFlag;
                rssFeedFragment5.onShowAllClick();
                return;
        }
    }
}
