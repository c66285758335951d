/*
 * Hosts a ViewPager that pages through the items of an RSS feed, one RssFeedItemFragment per item,
 * starting at a given position. The feed, start position and favorites flag come from the
 * arguments on first creation and from the saved state afterwards. The items are then loaded
 * either from the favorites for that feature or from the feature's cached list. onCreateView loads
 * the data and inflates the pager, onActivityCreated then attaches the adapter and moves to the
 * remembered page, and the adapter records each page that becomes primary so it can be saved.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.RssFeed;

import java.util.List;

public class RssFeedContainerFragment extends Fragment {

    public RssFeed _feature;
    public List<FeedItem> _feedItems;

    /**
     * _initialPosition is the page first asked for and stays fixed; _currentPosition follows the
     * page the user is on and is the value saved and restored.
     */
    public int _initialPosition;
    public int _currentPosition;

    public boolean _isListFromFavorites;

    // Views
    public ViewPager _viewPager;

    public RssFeedContainerFragment() {
        // Empty constructor required for fragment subclasses.
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // _viewPager is still null when onCreateView returned without a view, and then no adapter
        // is set.
        if (_viewPager != null) {
            _viewPager.setAdapter(new ItemPagerAdapter());
            _viewPager.setCurrentItem(_currentPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();
            _feature = arguments.getParcelable("com.quavaren.wallaby.FEATURE");
            _initialPosition = arguments.getInt("com.quavaren.wallaby.INITIAL_POSITION", 0);
            _currentPosition = _initialPosition;
            _isListFromFavorites = arguments.getBoolean("com.quavaren.wallaby.FROM_FAVORITES");
        } else {
            _feature = savedInstanceState.getParcelable("com.quavaren.wallaby.FEATURE");
            _initialPosition = savedInstanceState.getInt("com.quavaren.wallaby.INITIAL_POSITION", 0);
            // With no saved current page, the initial one is used.
            _currentPosition = savedInstanceState.getInt("comm.quavaren.wallaby.CURRENT_POSITION", _initialPosition);
            _isListFromFavorites = savedInstanceState.getBoolean("com.quavaren.wallaby.FROM_FAVORITES");
        }

        if (_isListFromFavorites) {
            FavoriteManager manager = FavoriteManager.getInstance(getActivity(), _feature.getId());
            _feedItems = manager.getFavorites();
        } else {
            _feedItems = _feature.getCachedList(false);
        }
        // Returning null leaves the fragment without a view and _viewPager unset, which
        // onActivityCreated checks for.
        if (_feedItems == null) {
            //If we get here with no items, then something has gone wrong, return null to short
            //circuit creation of the fragment
            return null;
        }

        _viewPager = (ViewPager) inflater.inflate(R.layout.fragment_view_pager, container, false);

        return _viewPager;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
        outState.putInt("com.quavaren.wallaby.INITIAL_POSITION", _initialPosition);
        outState.putInt("comm.quavaren.wallaby.CURRENT_POSITION", _currentPosition);
        outState.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", _isListFromFavorites);
    }

    /**
     * Indices outside the loaded items are ignored; a valid one scrolls to that page with
     * animation.
     */
    public void showFeedItem(int index) {
        if (_feedItems != null && index >= 0 && index < _feedItems.size()) {
            _viewPager.setCurrentItem(index, true);
        }
    }

    @NonNull
    public static Bundle createArguments(RssFeed feature, int position, boolean isFavoriteList) {
        // Capacity 3 matches the three entries put below, and onCreateView reads them back with
        // the same keys.
        Bundle bundle = new Bundle(3);
        bundle.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        bundle.putInt("com.quavaren.wallaby.INITIAL_POSITION", position);
        bundle.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", isFavoriteList);
        return bundle;
    }

    public static RssFeedContainerFragment newInstance(RssFeed feature, int position, boolean isFavoriteList) {
        RssFeedContainerFragment fragment = new RssFeedContainerFragment();
        fragment.setArguments(createArguments(feature, position, isFavoriteList));
        return fragment;
    }

    public class ItemPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Uses the child fragment manager, so the page fragments belong to this fragment rather
         * than to the activity.
         */
        public ItemPagerAdapter() {
            super(RssFeedContainerFragment.this.getChildFragmentManager());
        }

        @Override
        public int getCount() {
            return _feedItems != null ? _feedItems.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the feature, its position and the favorites flag rather than the item
            // itself.
            return RssFeedItemFragment.newInstance(_feature, position, _isListFromFavorites);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            // Keeps _currentPosition on the visible page so that onSaveInstanceState stores where
            // the user is.
            if (_currentPosition != position) {
                _currentPosition = position;
            }
        }
    }

}
