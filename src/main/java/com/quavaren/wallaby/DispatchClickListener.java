/*
 * One click listener serves several screens: it stores an integer selector and two untyped
 * objects, and onClick casts those objects according to the selector. Selectors 0, 3, 4 and every
 * other value start an Intent from a fragment and swallow ActivityNotFoundException, so an Intent
 * with no handler does nothing. Selector 1 passes an adapter position to a grid item listener, and
 * selector 2 logs a button event and then opens a feature's content. Callers must pass objects
 * whose types match the selector, or the casts throw ClassCastException.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.quavaren.wallaby.feature.RecentlyPlayed;

final class DispatchClickListener implements View.OnClickListener {

    /**
     * Chooses the branch in onClick; any value outside 0 to 4 falls to the default branch, which
     * expects a RecordMediaFragment as target.
     */
    private final int classId;
    private final Object target;
    private final Object extra;

    DispatchClickListener(int classId, Object target, Object extra) {
        this.classId = classId;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        switch (this.classId) {
            case 0:
                try {
                    ((WeatherFragment) target).startActivity((Intent) extra);
                } catch (ActivityNotFoundException ignored) {
                }
                break;
            case 1: {
                ButtonContainerFragment.GridHolder2 holder = (ButtonContainerFragment.GridHolder2) target;
                ButtonContainerFragment.GridItemClickListener listener =
                        (ButtonContainerFragment.GridItemClickListener) extra;
                // The position is read when the click happens, so it follows the holder's current
                // place; it is RecyclerView.NO_POSITION (-1) if the holder is no longer bound.
                listener.onGridItemClick(holder.getBindingAdapterPosition());
                break;
            }
            case 2: {
                AudioPlayerFragment fragment = (AudioPlayerFragment) target;
                RecentlyPlayed played = (RecentlyPlayed) extra;
                // The event carries the item's name as its only parameter and is logged before the
                // content fragment is shown.
                fragment._eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK,
                        new String[]{played.getName()});
                fragment.showFeatureContentFragment(played.fragmentForPlayer(), played.getDetailDisplayType());
                break;
            }
            case 3:
                try {
                    ((LocationDirectoryFragment) target).startActivity((Intent) extra);
                } catch (ActivityNotFoundException ignored) {
                }
                break;
            case 4:
                try {
                    ((RecordAudioFragment) target).startActivity((Intent) extra);
                } catch (ActivityNotFoundException ignored) {
                }
                break;
            default:
                try {
                    ((RecordMediaFragment) target).startActivity((Intent) extra);
                } catch (ActivityNotFoundException ignored) {
                }
                break;
        }
    }
}
