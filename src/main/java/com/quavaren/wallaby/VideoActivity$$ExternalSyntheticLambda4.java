package com.quavaren.wallaby;

/**
 * Runnable carrying one int value; classId 0 seeks the YouTube player to value, any other id
 * scrolls a list to position value.
 */
public final /* synthetic */ class VideoActivity$$ExternalSyntheticLambda4 implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ Object target;
    public final /* synthetic */ int value;

    public /* synthetic */ VideoActivity$$ExternalSyntheticLambda4(int value, int classId, Object target) {
        this.classId = classId;
        this.target = target;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int id = this.classId;
        Object target = this.target;
        int value = this.value;
        switch (id) {
            case 0:
                VideoActivity videoActivity = (VideoActivity) target;
                // Value is a position in the same units as _lastPosition, as used by onReady's
                // delayed seek.
                videoActivity.binding.videoYTPlayer.seekTo(value, true);
                videoActivity.showControls();
                return;
            default:
                ((TimeFeedListFragment) target).getListView().smoothScrollToPositionFromTop(value, 0);
                return;
        }
    }
}
