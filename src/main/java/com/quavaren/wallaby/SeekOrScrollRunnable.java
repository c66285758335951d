/*
 * Carries a target, an action and an int, and casts the target only in run, so a target of the
 * wrong type fails when the runnable runs rather than when it is built. The constructor takes the
 * value first and the action second, which is the reverse of the field order.
 */
package com.quavaren.wallaby;

/**
 * Runnable carrying one int value; action 0 seeks the YouTube player to value, any other action
 * scrolls a list to position value.
 */
public final /* synthetic */ class SeekOrScrollRunnable implements Runnable {
    public final /* synthetic */ int action;
    public final /* synthetic */ Object target;
    public final /* synthetic */ int value;

    public /* synthetic */ SeekOrScrollRunnable(int value, int action, Object target) {
        this.action = action;
        this.target = target;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                VideoActivity videoActivity = (VideoActivity) target;
                // Value is a position in the same units as _lastPosition, as used by onReady's
                // delayed seek.
                videoActivity.binding.videoYTPlayer.seekTo(value, true);
                videoActivity.showControls();
                return;
            // Offset 0 puts the item at the top edge of the list.
            default:
                ((TimeFeedListFragment) target).getListView().smoothScrollToPositionFromTop(value, 0);
                return;
        }
    }
}
