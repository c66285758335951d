/*
 * Runs one of thirteen small UI or setup steps chosen by an int action, each on a target of a
 * different type: showing hidden views, a synthetic tap on the video player, an error dialog, feed
 * reloads and refreshes, and ad setup. The cast to the target's type happens inside each case, so
 * a mismatch throws ClassCastException only when run is called. Any action outside 0 to 12 is
 * treated as the WeatherFragment case. The local view is used only by cases 3 and 4 and starts as
 * null on every run.
 */
package com.quavaren.wallaby;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.MobileAds;
import com.jacobsmedia.view.AlertDialogFragment;

/**
 * One Runnable shared by several classes; action chooses which target type and action run, and
 * target must match that case or the cast fails.
 */
public final /* synthetic */ class TargetActionRunnable implements Runnable {
    /**
     * Values 0 to 12 have their own cases; anything else reaches the default.
     */
    public final /* synthetic */ int action;
    public final /* synthetic */ Object target;

    public /* synthetic */ TargetActionRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Stays null unless a child fragment exists, which the null test in cases 3 and 4 relies
        // on.
        View view = null;
        switch (this.action) {
            // Case 0 performs the same synthetic tap on the YouTube player as
            // VideoActivity.onReady, then shows the controls.
            case 0:
                VideoActivity videoActivity = (VideoActivity) target;
                // Calling getClass throws NullPointerException when target is null, since casting
                // a null does not.
                videoActivity.getClass();
                long uptimeMillis = SystemClock.uptimeMillis();
                // Both events share the same down time, and the up event is stamped 100 ms later,
                // so the pair reads as a short tap.
                long upTime = SystemClock.uptimeMillis() + 100L;
                // Action 0 is ACTION_DOWN and 1 is ACTION_UP, placed at point (1, 1) with no meta
                // state.
                MotionEvent down = MotionEvent.obtain(uptimeMillis, uptimeMillis, 0, 1.0f, 1.0f, 0);
                MotionEvent up = MotionEvent.obtain(uptimeMillis, upTime, 1, 1.0f, 1.0f, 0);
                videoActivity.binding.videoYTPlayer.dispatchTouchEvent(down);
                videoActivity.binding.videoYTPlayer.dispatchTouchEvent(up);
                // Events from obtain come from a pool, so they are recycled once dispatched and
                // must not be used after this.
                down.recycle();
                up.recycle();
                videoActivity.showControls();
                return;
            // Cases 1 and 2 read the fragment's view fields directly, so each field must be
            // non-null when the runnable runs.
            case 1:
                ((ButtonContainerFragment) target)._gridView.setVisibility(View.VISIBLE);
                return;
            case 2:
                ((ButtonContainerFragment) target)._listView.setVisibility(View.VISIBLE);
                return;
            // Cases 3 and 4 show the fragment's view only when both the fragment and its view
            // exist; either can be null here.
            case 3:
                Fragment mapFragment = ((LocationDirectoryFragment) target)._mapFragment;
                if (mapFragment != null) {
                    view = mapFragment.getView();
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            case 4:
                Fragment listFragment = ((LocationDirectoryFragment) target)._listFragment;
                if (listFragment != null) {
                    view = listFragment.getView();
                }
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            // Marks layout done, but adds content features only if the fragment is already
            // resumed.
            case 5:
                ScrollingContainerFragment scrollingContainerFragment = (ScrollingContainerFragment) target;
                // The flag is set whether or not the fragment is resumed, so it records the layout
                // even when no features are added here.
                scrollingContainerFragment.isLayedOut = true;
                if (scrollingContainerFragment.isResumed()) {
                    scrollingContainerFragment.addContentFeatures();
                    return;
                }
                return;
            case 6:
                RecordMediaFragment recordMediaFragment = (RecordMediaFragment) target;
                // As in case 0, getClass throws when the target is null.
                recordMediaFragment.getClass();
                // The dialog is shown through the child fragment manager, under the tag "alert",
                // so it belongs to this fragment.
                AlertDialogFragment.newInstance(R.string.recording_error, false).show(recordMediaFragment.getChildFragmentManager(), "alert");
                return;
            case 7:
                // Here the target is a View, not a fragment, and only its height is logged.
                View listView = (View) target;
                Log.d("Scroll", "List view is " + listView.getHeight() + "px high");
                return;
            // Cases 8 to 10 only forward to one method of their target.
            case 8:
                ((RssFeedFragment) target).onListUpdated();
                return;
            case 9:
                ((SleepTimerDialogFragment) target).updateTimeRemaining();
                return;
            case 10:
                ((SoundCloudFragment) target).checkMediaStatus();
                return;
            // Reloads the feed when a reload was flagged; otherwise only refreshes the display.
            case 11:
                TimeFeedCurrentFragment timeFeedCurrentFragment = (TimeFeedCurrentFragment) target;
                if (timeFeedCurrentFragment._reloadOnNextUpdate) {
                    timeFeedCurrentFragment.loadFeed();
                    return;
                } else {
                    timeFeedCurrentFragment.updateDisplay();
                    return;
                }
            case 12:
                WallabyCommonApplication wallabyCommonApplication = (WallabyCommonApplication) target;
                // getClass here also throws when the target is null.
                wallabyCommonApplication.getClass();
                // The application is the context passed to MobileAds.initialize, and the
                // completion listener is a nested type of the application.
                MobileAds.initialize(wallabyCommonApplication, new WallabyCommonApplication.MobileAdsInitializationListener());
                return;
            // Every action not listed above is handled as a WeatherFragment target.
            default:
                ((WeatherFragment) target).updateLocation();
                return;
        }
    }
}
