/*
 * Opens a video feed's items: in single-view mode the RSS parent handles the tap, otherwise a
 * VideoActivity starts with all loaded items and the tapped index.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.os.Bundle;

import com.quavaren.wallaby.feature.VideoRssFeed;

import java.util.ArrayList;

public class VideoRssFeedFragment extends RssFeedFragment {

	public static VideoRssFeedFragment newInstance(VideoRssFeed feature, boolean isInScroller) {
		VideoRssFeedFragment fragment = new VideoRssFeedFragment();

		Bundle args = new Bundle(2);
		args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
		args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public final void onFeedItemClick(int index) {
		if (_isSingleViewMode) {
			super.onFeedItemClick(index);
		} else {
			// Copies _items so the intent gets its own list of the current items.
			ArrayList items = new ArrayList<>(_items);
			Intent intent = VideoActivity.createIntent(getActivity(), (VideoRssFeed) _feature, items, index);
			startActivity(intent);
		}
	}

}
