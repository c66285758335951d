/*
 * Opens the system share chooser for a Shareable item as plain text.
 */
package com.quavaren.wallaby.util;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.Shareable;

public class ShareUtil {

    public final FragmentActivity _activity;

    public ShareUtil(FragmentActivity activity) {
        _activity = activity;
    }

    /**
     * The text fills the share heading template with the provider name, the item's full message
     * and its link. The subject falls back to a default built from the provider name when the item
     * returns null.
     */
    public void shareItem(Shareable item) {
        FragmentActivity activity = _activity;
        ShareCompat.IntentBuilder.from(activity)
                .setChooserTitle(R.string.share_page_title)
                .setType("text/plain")
                .setText(activity.getString(R.string.share_page_heading,
                        activity.getString(R.string.provider), item.getFullMessage(), item.getLink()))
                .setSubject(item.getSubject() != null ? item.getSubject()
                        : activity.getString(R.string.share_page_empty_subject, activity.getString(R.string.provider)))
                .startChooser();
    }
}
