/*
 * Handles clicks for the filter buttons of an RssFeedFragment. Each instance is bound to one
 * fragment and an int id fixed at construction, and onClick switches on that id. Ids 0 to 3 set
 * the selection states of button2, button3 and the all button in the fragment's binding and then
 * call update(true); higher ids hand off to onShowAllClick. The binding is read at click time, so
 * it must be set whenever these buttons can be clicked.
 */
package com.quavaren.wallaby;

import android.view.View;

import com.quavaren.wallaby.databinding.FragmentRssFeedBinding;

/**
 * One click listener class serves several buttons, chosen by the id given at construction.
 */
public final class RssFeedButtonClickListener implements View.OnClickListener {
    /**
     * Chooses the case in onClick; only 0 to 3 have their own cases, and every other value,
     * negatives included, reaches the default.
     */
    public final int buttonId;

    /**
     * Supplies the binding and receives the update or onShowAllClick call.
     */
    public final RssFeedFragment rssFeedFragment;

    public RssFeedButtonClickListener(RssFeedFragment rssFeedFragment, int buttonId) {
        this.buttonId = buttonId;
        this.rssFeedFragment = rssFeedFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 to 3 act only when the clicked view is not already selected, so a repeat tap does
        // not trigger update.
        switch (this.buttonId) {
            // Id 0 selects button 2 and clears button 3 and the all button.
            case 0:
                FragmentRssFeedBinding fragmentRssFeedBinding = this.rssFeedFragment.binding;
                // This tests the view that was clicked, which need not be the button selected
                // below.
                if (!view.isSelected()) {
                    fragmentRssFeedBinding.rssFeedButton2.setSelected(true);
                    fragmentRssFeedBinding.rssFeedButton3.setSelected(false);
                    fragmentRssFeedBinding.rssFeedAllButton.setSelected(false);
                    // update is called only after all three states are set, so it runs with the
                    // new selection in place.
                    this.rssFeedFragment.update(true);
                    return;
                }
                return;
            // Ids 1, 2 and 3 all select button 3 and clear button 2 and the all button; they
            // differ only in the order the calls are made.
            case 1:
                FragmentRssFeedBinding fragmentRssFeedBinding2 = this.rssFeedFragment.binding;
                if (!view.isSelected()) {
                    // Holding button2 in a local changes nothing; it is still cleared after
                    // button3 is selected, the same as in case 2.
                    View rssFeedButton2 = fragmentRssFeedBinding2.rssFeedButton2;
                    fragmentRssFeedBinding2.rssFeedButton3.setSelected(true);
                    rssFeedButton2.setSelected(false);
                    fragmentRssFeedBinding2.rssFeedAllButton.setSelected(false);
                    this.rssFeedFragment.update(true);
                    return;
                }
                return;
            case 2:
                FragmentRssFeedBinding fragmentRssFeedBinding3 = this.rssFeedFragment.binding;
                if (!view.isSelected()) {
                    fragmentRssFeedBinding3.rssFeedButton3.setSelected(true);
                    fragmentRssFeedBinding3.rssFeedButton2.setSelected(false);
                    fragmentRssFeedBinding3.rssFeedAllButton.setSelected(false);
                    this.rssFeedFragment.update(true);
                    return;
                }
                return;
            case 3:
                FragmentRssFeedBinding fragmentRssFeedBinding4 = this.rssFeedFragment.binding;
                if (!view.isSelected()) {
                    View rssFeedButton2 = fragmentRssFeedBinding4.rssFeedButton2;
                    fragmentRssFeedBinding4.rssFeedButton3.setSelected(true);
                    rssFeedButton2.setSelected(false);
                    fragmentRssFeedBinding4.rssFeedAllButton.setSelected(false);
                    this.rssFeedFragment.update(true);
                    return;
                }
                return;
            // Any id from 4 up goes to onShowAllClick, with no check of the selection state.
            default:
                // No selection state is changed here; that is left to onShowAllClick.
                this.rssFeedFragment.onShowAllClick();
                return;
        }
    }
}
