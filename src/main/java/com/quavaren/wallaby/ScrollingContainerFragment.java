/*
 * Builds a scrolling screen from the features passed in its arguments. Banner features get frame
 * containers at the top or bottom of the main layout. A lone scrolling feature fills the scroller.
 * Every other feature either adds its fragment view to one scroll container or, as a headless list
 * fragment, hands over an adapter whose item views are inflated straight into that container. Item
 * positions are found by adding up the stored item counts of earlier features, with date-ordered
 * items placed after the top-content items, so each count must match the child views really
 * present. Observers redraw items when adapters change, and every content change is followed by
 * removing and re-placing the repeating features.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.ArraySet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentTransaction;

import com.quavaren.wallaby.databinding.FragmentScrollingContainerBinding;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.ScrollingContainer;
import com.jacobsmedia.util.ViewUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Also acts as the ready listener for each list fragment it creates, so adapters flow back into
 * onListFeatureReady.
 */
public class ScrollingContainerFragment extends FeatureContainerFragment implements ListFeatureInterface.OnListFeatureReadyListener {
    public static final int classInitFlag = 0;
    public ScrollingContainer _feature;
    public FragmentScrollingContainerBinding binding;
    public LinearLayout _mainContents;
    // We preserve banner views between onCreateView calls.
    public LinkedHashMap<Integer, BannerViewTracker> _bannerContainerViews;
    /**
     * All non-banner, non-date features in child order: top content first, then by-position, then
     * bottom content; index math over the scroll container walks this list.
     */
    public ArrayList<FeatureWrapper> _scrollingFeatures;
    /**
     * Date-ordered features; their items are merged into one run, not kept per feature.
     */
    public final ArrayList<FeatureWrapper> _dateFeatures = new ArrayList<>();
    /**
     * One observer per date feature whose adapter is ready; loadFromDateAdapters reads its item
     * sources from this list.
     */
    public final ArrayList<ListFeatureObserver> _dateObservers = new ArrayList<>();
    /**
     * Observers for list features among the scrolling features, kept so they can be unregistered
     * when replaced or when the view is destroyed.
     */
    private final ArrayList<ListFeatureObserver> _nonDateObservers = new ArrayList<>();
    public final ArraySet<Integer> _nonDateListFeatures = new ArraySet<>();
    public final ArraySet<Integer> _completeNonDateListFeatures = new ArraySet<>();
    /**
     * Insertion point in the main layout for the next top banner, so top banners stack in order
     * above the scroller.
     */
    public int _bannerIndex = 0;
    /**
     * Count of top-content wrappers; index math adds the date items when it reaches this position
     * in _scrollingFeatures, so date items sit right after the top-content items.
     */
    public int _mainScrollWrapperIndex = 0;
    /**
     * Number of date item views now in the scroll container; used to skip or remove that run.
     */
    public int _dateItemSize = 0;
    public final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Held as fields so removeCallbacks can match the same instances; a fresh method reference on
     * each post would never be removed, and repeated posts would run repeatedly.
     */
    public final Runnable loadFromDateAdaptersRunnable = this::loadFromDateAdapters;
    public final Runnable contentCompleteRunnable = this::reportContentAreaDimensions;
    public boolean isLayedOut;
    public boolean isContentAdded;

    /**
     * Parcels the container feature and its contents into the arguments, so both survive fragment
     * recreation and are read back in onCreateView and addContentFeatures.
     */
    public static ScrollingContainerFragment newInstance(ScrollingContainer feature, ArrayList<Feature> contents) {
        final ScrollingContainerFragment fragment = new ScrollingContainerFragment();
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", contents);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read once per instance; a retained value from an earlier view is reused.
        if (_feature == null) {
            _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        }

        Log.d("ScrollingContainerFragment", "onCreateView " + (savedInstanceState == null ? "no state" : "yes state") + " - " + _feature.getName());

        binding = FragmentScrollingContainerBinding.inflate(inflater, container, false);
        final View rootView = binding.getRoot();

        rootView.setBackgroundColor(_feature.getColors().getBackground());
        _mainContents = rootView.findViewById(R.id.scrolling_container_contents_main);

        // Consume touches so they don't reach views underneath
        rootView.setOnTouchListener((v, event) -> true);

        // Waits for the scroller's first layout, then removes itself so it fires once per view,
        // and posts a TargetActionRunnable with this fragment. The binding check covers a layout
        // pass arriving after onDestroyView.
        binding.scrollingContainerScroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (binding != null) {
                    binding.scrollingContainerScroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    binding.scrollingContainerScroller.post(new TargetActionRunnable(5, ScrollingContainerFragment.this));
                }
            }
        });

        // On view recreation the banner frames are rebuilt with their saved ids, so fragments
        // already added to those ids find their containers again. Map order is the sorted banner
        // order, and resetting _bannerIndex restacks top banners from the top.
        if (_bannerContainerViews != null) {
            _bannerIndex = 0;
            for (BannerViewTracker tracker : _bannerContainerViews.values()) {
                final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final FrameLayout view = new FrameLayout(getActivity());
                view.setId(tracker.viewId);
                if (tracker.isTopBanner) {
                    _mainContents.addView(view, _bannerIndex++, params);
                } else {
                    _mainContents.addView(view, params);
                }
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("ScrollingContainerFragment", "onSaveInstanceState");
    }

    /**
     * Detaches each observer from its adapter and empties the list. The platform observable throws
     * IllegalStateException for an observer that is not registered, which is swallowed so one
     * stale entry does not stop the rest.
     */
    private void unregisterObservers(ArrayList<ListFeatureObserver> observers) {
        for (ListFeatureObserver observer : observers) {
            try {
                observer._adapter.unregisterDataSetObserver(observer);
            } catch (IllegalStateException e) {
                // ignore
            }
        }
        observers.clear();
    }

    @Override
    public void onDestroyView() {
        Log.d("ScrollingContainerFragment", "onDestroyView " + (_feature == null ? "no name" : _feature.getName()));
        super.onDestroyView();

        // Pending merges or repeat passes would otherwise run against a null binding after the
        // view is gone.
        _handler.removeCallbacks(loadFromDateAdaptersRunnable);
        _handler.removeCallbacks(contentCompleteRunnable);
        unregisterObservers(_dateObservers);
        unregisterObservers(_nonDateObservers);

        binding = null;
        // Clearing both flags lets onResume add content again once a new view is laid out.
        isLayedOut = false;
        isContentAdded = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isLayedOut && !isContentAdded) {
            addContentFeatures();
        }
    }

    //region Content adding
    public final void addContentFeatures() {
        // Repeating containers are pulled out first so they are not counted among item views
        // during the rebuild.
        removeRepeatingFeatures();
        isContentAdded = true;

        // With no contents the flag stays set, so onResume will not retry.
        final ArrayList<Feature> contents = getArguments().getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
        if (contents == null) return;
        final ArrayList<Feature> bannerFeatures = new ArrayList<>(contents.size());
        final ArrayList<FeatureWrapper> mainScrollFeatures = new ArrayList<>(contents.size());
        final ArrayList<FeatureWrapper> bottomScrollFeatures = new ArrayList<>(contents.size());
        _dateFeatures.clear();
        final ArrayList<FeatureWrapper> fixedScrollFeatures = new ArrayList<>(contents.size());
        _repeatingFeatures = new ArrayList<>(contents.size());

        // Sorts every feature into one bucket by display type; home-screen features are dropped.
        for (Feature f : contents) {
            switch (f.getDisplayType()) {
                case HOME_SCREEN:
                    break;
                case TOP_BANNER:
                case BOTTOM_BANNER:
                    bannerFeatures.add(f);
                    break;
                case TOP_CONTENT:
                    mainScrollFeatures.add(new FeatureWrapper(f));
                    break;
                case BOTTOM_CONTENT:
                    bottomScrollFeatures.add(new FeatureWrapper(f));
                    break;
                case INLINE_BY_DATE:
                    _dateFeatures.add(new FeatureWrapper(f));
                    break;
                case INLINE_BY_POSITION:
                    fixedScrollFeatures.add(new FeatureWrapper(f));
                    break;
                case INLINE_REPEATING:
                    _repeatingFeatures.add(new RepeatingWrapper(f));
                    break;
            }
        }

        // Each bucket is ordered by the features' own ordering before views are placed, so
        // placement follows that order, not the input order.
        Collections.sort(bannerFeatures);
        Collections.sort(mainScrollFeatures);
        Collections.sort(bottomScrollFeatures);
        Collections.sort(fixedScrollFeatures);
        Collections.sort(_repeatingFeatures);

        // Example: two top-content and three by-position features give _mainScrollWrapperIndex 2,
        // so date items go after the items of the first two wrappers.
        _mainScrollWrapperIndex = mainScrollFeatures.size();

        _scrollingFeatures = new ArrayList<>(_mainScrollWrapperIndex + bottomScrollFeatures.size() + fixedScrollFeatures.size());
        _scrollingFeatures.addAll(mainScrollFeatures);
        _scrollingFeatures.addAll(fixedScrollFeatures);
        _scrollingFeatures.addAll(bottomScrollFeatures);

        _dateObservers.clear();
        _nonDateListFeatures.clear();
        _completeNonDateListFeatures.clear();
        boolean generateNewMap = false;

        // A map kept from an earlier view is reused, so banners already tracked keep their view
        // ids and are only given new fragments.
        if (_bannerContainerViews == null) {
            _bannerContainerViews = new LinkedHashMap<>(bannerFeatures.size());
            generateNewMap = true;
        }

        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        for (Feature f : bannerFeatures) {
            final Integer id = f.getId();
            int viewId;
            // New banners get a fresh id and a frame: top banners at _bannerIndex, bottom banners
            // appended after the scroller.
            if (generateNewMap || !_bannerContainerViews.containsKey(id)) {
                viewId = ViewUtils.generateViewId();
                final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final FrameLayout view = new FrameLayout(getActivity());
                view.setId(viewId);
                if (f.getDisplayType() == Feature.DisplayType.TOP_BANNER) {
                    _mainContents.addView(view, _bannerIndex++, params);
                    _bannerContainerViews.put(id, new BannerViewTracker(viewId, true));
                } else {
                    _mainContents.addView(view, params);
                    _bannerContainerViews.put(id, new BannerViewTracker(viewId, false));
                }
            } else {
                final BannerViewTracker tracker = _bannerContainerViews.get(id);
                // A missing tracker yields -1, which skips adding a fragment for that banner.
                viewId = tracker != null ? tracker.viewId : -1;
            }

            if (viewId != -1) {
                final Fragment fragment = f.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), false);
                transaction.add(viewId, fragment);
            }
        }

        // Exactly one scrolling feature and no date features means the feature's fragment fills
        // the scroller container on its own, with no item flattening.
        if (_scrollingFeatures.size() == 1 && _dateFeatures.isEmpty()) {
            addScrollingFeature(transaction, _scrollingFeatures.get(0), true);
        } else {
            for (FeatureWrapper f : _scrollingFeatures) {
                addScrollingFeature(transaction, f,false);
            }

            for (FeatureWrapper f : _dateFeatures) {
                // Date fragments are added without a container: they only supply adapters through
                // onListFeatureReady, and their size starts at 0 since no item views exist yet.
                final Fragment fragment = f.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), true);
                if (fragment instanceof ListFeatureInterface) {
                    f.size = 0;
                    final ListFeatureInterface listFeature = (ListFeatureInterface) fragment;
                    listFeature.setOnListFeatureReadyListener(this);
                    transaction.add(fragment, null);
                }
            }
        }

        // Posted after commit so the repeat pass runs on a later main-thread turn, with any prior
        // pending pass dropped.
        transaction.commit();

        _handler.removeCallbacks(contentCompleteRunnable);
        _handler.post(contentCompleteRunnable);
    }

    /**
     * This assumes that features added to the scroller view will always go at the end.
     * @param transaction a FragmentTransaction
     * @param feature to add
     */
    public final void addScrollingFeature(FragmentTransaction transaction, FeatureWrapper feature, boolean fillContainer) {
        // With fillContainer the fragment goes straight into the scroller container; otherwise the
        // fragment is asked for its in-container form.
        if (fillContainer) {
            final Fragment fragment = feature.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), false);
            transaction.add(R.id.scrolling_container_contents_scroller, fragment);
        } else {
            final Fragment fragment = feature.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), true);
            // A list fragment is added headless and its items arrive later through
            // onListFeatureReady, so it counts 0 views until then; a non-list fragment adds one
            // view to the scroll container and keeps its default size of 1.
            if (fragment instanceof ListFeatureInterface) {
                final Integer featureId = feature.feature.getId();
                _nonDateListFeatures.add(featureId);
                feature.size = 0;
                final ListFeatureInterface listFeature = (ListFeatureInterface) fragment;
                listFeature.setOnListFeatureReadyListener(this);
                transaction.add(fragment, null);
            } else {
                transaction.add(R.id.scrolling_container_scroll_container, fragment);
            }
        }
    }

    @Override
    public int getContentAreaHeight() {
        // Needs a live view; binding is null after onDestroyView.
        return binding.scrollingContainerScroller.getHeight();
    }
    //endregion

    @Override
    public void onListFeatureReady(ListFeatureInterface fragment, Feature feature, Adapter adapter) {
        // Date features are only re-registered here and then merged on a posted pass, so several
        // adapters turning ready together cost one merge.
        if (feature.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE && adapter instanceof DateAdapterInterface) {
            FeatureWrapper wrapper = null;
            for (FeatureWrapper wrapper1 : _dateFeatures) {
                if (feature.getId() == wrapper1.feature.getId()) {
                    wrapper = wrapper1;
                    break;
                }
            }

            // Ignores adapters from features not in this container's current date list.
            if (wrapper == null) return;

            // Any earlier observer for the same wrapper is unregistered first so one adapter
            // change does not run the merge twice.
            final Iterator<ListFeatureObserver> iter = _dateObservers.iterator();
            ListFeatureObserver oldObserver = null;
            while (iter.hasNext()) {
                final ListFeatureObserver observer = iter.next();
                if (observer._wrapper == wrapper) {
                    oldObserver = observer;
                    iter.remove();
                    try {
                        oldObserver._adapter.unregisterDataSetObserver(oldObserver);
                    } catch (IllegalStateException e) {
                        // ignore
                    }
                    break;
                }
            }

            final ListFeatureObserver observer = new ListFeatureObserver(adapter, wrapper, fragment);
            _dateObservers.add(observer);

            Log.d("ScrollingContainer", "onListFeatureReady posting load runnable");

            // Replacing the pending post coalesces repeated ready calls into a single
            // loadFromDateAdapters run.
            _handler.removeCallbacks(loadFromDateAdaptersRunnable);
            _handler.post(loadFromDateAdaptersRunnable);
            return;
        }

        // Finds the child index where this feature's items start by summing sizes of the wrappers
        // before it, inserting the date run at the top-content boundary. Example: wrappers A(top,
        // 3), B(by-position, 1), C(bottom) with 4 date items: at C the index is 3 + 4 + 1 = 8.
        final int newSize = adapter.getCount();
        int index = 0;
        int oldSize = 0;
        FeatureWrapper wrapX = null;
        for (int i = 0; i < _scrollingFeatures.size(); i++) {
            if (i == _mainScrollWrapperIndex) {
                index += _dateItemSize;
            }
            FeatureWrapper wrap = _scrollingFeatures.get(i);
            if (feature.getId() == wrap.feature.getId()) {
                wrapX = wrap;
                oldSize = wrap.size;
                // The new count is stored before views change, so later index math already sees
                // it.
                wrap.size = newSize;
                break;
            }
            index += wrap.size;
        }

        if (wrapX == null) return;

        removeRepeatingFeatures();

        final Iterator<ListFeatureObserver> iter = _nonDateObservers.iterator();
        while (iter.hasNext()) {
            final ListFeatureObserver observer = iter.next();
            if (observer._wrapper == wrapX) {
                iter.remove();
                try {
                    observer._adapter.unregisterDataSetObserver(observer);
                } catch (IllegalStateException e) {
                    // ignore
                }
                break;
            }
        }

        if (oldSize > 0) {
            // Drops the feature's previous item views; a first load has size 0 and removes
            // nothing.
            binding.scrollingContainerScrollContainer.removeViews(index, oldSize);
        }

        final int color = FeatureColors.getColorOrDefault(feature.getColors().getBackground(), Color.WHITE);

        // Each item is inflated fresh and inserted at consecutive indexes starting at the
        // feature's start.
        for (int i = 0; i < newSize; i++) {
            View view = adapter.getView(i, null, binding.scrollingContainerScrollContainer);
            view.setBackgroundColor(color);
            view.setOnClickListener(new ListItemClickListener(fragment, i, adapter));
            binding.scrollingContainerScrollContainer.addView(view, index++);
        }

        // The observer is stored so it can be unregistered later; onChanged calls update the
        // views in place.
        _nonDateObservers.add(new ListFeatureObserver(adapter, wrapX, fragment));

        Integer featureId = wrapX.feature.getId();
        // Records that this list feature has delivered its items.
        _completeNonDateListFeatures.add(featureId);

        // Repeating features were removed above and are placed again on the posted pass.
        _handler.removeCallbacks(contentCompleteRunnable);
        _handler.post(contentCompleteRunnable);
    }

    @Override
    public void onListFeatureWillReload(ListFeatureInterface fragment, Feature feature, Adapter adapter) {
        // Only the date observer is dropped, so changes during the reload do not trigger merges;
        // its item views and _dateItemSize stay until the next ready call merges again.
        if (feature.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE && adapter instanceof DateAdapterInterface) {

            FeatureWrapper wrapper = null;
            for (FeatureWrapper wrapper1 : _dateFeatures) {
                if (feature.getId() == wrapper1.feature.getId()) {
                    wrapper = wrapper1;
                    break;
                }
            }

            if (wrapper == null) return;

            Log.d("ScrollingContainer", "onListFeatureWillReload: " + feature.getName());

            final Iterator<ListFeatureObserver> iter = _dateObservers.iterator();
            ListFeatureObserver oldObserver = null;
            while (iter.hasNext()) {
                final ListFeatureObserver observer = iter.next();
                if (observer._wrapper == wrapper) {
                    oldObserver = observer;
                    iter.remove();
                    try {
                        oldObserver._adapter.unregisterDataSetObserver(oldObserver);
                    } catch (IllegalStateException e) {
                        // ignore
                    }
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the whole date run from every registered date adapter: removes the old run of
     * _dateItemSize views and inserts the merged items at the start of the run.
     */
    public final void loadFromDateAdapters() {
        removeRepeatingFeatures();

        final int oldSize = _dateItemSize;

        // Count up all of the items in the adapters
        final Map<ListFeatureObserver, Integer> adapterMap = new HashMap<>(_dateObservers.size());
        int newSize = 0;
        for (ListFeatureObserver observer : _dateObservers) {
            newSize += observer._adapter.getCount();
            adapterMap.put(observer, 0);
        }

        Log.d("ScrollingContainer", "loadFromDateAdapters oldSize = " + oldSize + ", newSize = " + newSize + ", num adapters = " + adapterMap.size());

        // Find index
        int index = 0;
        // The date run starts after every top-content wrapper's items.
        for (int i = 0; i < _mainScrollWrapperIndex; i++) {
            final FeatureWrapper featureWrapper = _scrollingFeatures.get(i);
            index += featureWrapper.size;
        }

        // Update size before we do anything else.
        _dateItemSize = newSize;


        // An empty container has nothing to remove, which covers the first load when oldSize is 0.
        if (binding.scrollingContainerScrollContainer.getChildCount() > 0) {
            binding.scrollingContainerScrollContainer.removeViews(index, oldSize);
        }

        // Merge the adapters' items, newest date first.
        while (!adapterMap.isEmpty()) {
            // Each pass picks the observer whose next item has the latest date and drops observers
            // whose adapters are used up. Example: dates X = [10, 5], Y = [8] give X10, Y8, X5.
            Iterator<ListFeatureObserver> iter = adapterMap.keySet().iterator();
            Date latestDate = null;
            ListFeatureObserver latestObserver = null;

            while (iter.hasNext()) {
                ListFeatureObserver observer = iter.next();
                final Integer idx = adapterMap.get(observer);
                if (idx == null) continue;  // null check for IDE

                if (idx >= observer._adapter.getCount()) {
                    iter.remove();
                    continue;
                }

                final DateAdapterInterface adapter = (DateAdapterInterface) observer._adapter;
                if (latestObserver == null) {
                    latestDate = adapter.getDateForItem(idx);
                    latestObserver = observer;
                    continue;
                }

                Date date = adapter.getDateForItem(idx);

                // Use an after comparison so in a tie first adapter wins
                if (date.after(latestDate)) {
                    latestObserver = observer;
                    latestDate = date;
                }
            }

            if (latestObserver == null) break;  // should never happen

            final Integer idx = adapterMap.get(latestObserver);
            if (idx == null) continue;  // null check for IDE

            final ListFeatureObserver observer = latestObserver;

            final Adapter adapter = observer._adapter;
            // The item id is read now and stored in the click listener, so a click reports the id
            // the item had when it was placed.
            final long itemId = adapter.getItemId(idx);
            // Advancing the position is what lets each adapter be drained and removed from the
            // map, ending the loop.
            adapterMap.put(observer, idx + 1);
            int color = FeatureColors.getColorOrDefault(observer._wrapper.feature.getColors().getBackground(), Color.WHITE);
            View view = adapter.getView(idx, null, binding.scrollingContainerScrollContainer);
            view.setBackgroundColor(color);
            view.setOnClickListener(new DateItemClickListener(observer._fragment, idx, itemId));
            binding.scrollingContainerScrollContainer.addView(view, index++);
        }

        // Repeating features are placed again after the new run is in.
        _handler.removeCallbacks(contentCompleteRunnable);
        _handler.post(contentCompleteRunnable);
    }

    /**
     * Binds one adapter to its wrapper and fragment and registers itself on creation. For non-date
     * features it redraws that feature's item views in place, reusing views by item view type.
     */
    public class ListFeatureObserver extends DataSetObserver {
        public final Adapter _adapter;
        public final FeatureWrapper _wrapper;
        /**
         * Views that no longer fit their position, kept per view type for reuse.
         */
        public final SparseArray<Deque<View>> _viewCaches;
        /**
         * View type last used at each item position; a missing position reads as
         * Integer.MIN_VALUE.
         */
        public final SparseIntArray _viewTypeMap;
        public final ListFeatureInterface _fragment;

        public ListFeatureObserver(Adapter adapter, FeatureWrapper wrapper, ListFeatureInterface fragment) {
            _wrapper = wrapper;
            _adapter = adapter;
            _fragment = fragment;
            adapter.registerDataSetObserver(this);
            // Initial capacity only, one slot per view type the adapter reports.
            _viewCaches = new SparseArray<>(adapter.getViewTypeCount());
            _viewTypeMap = new SparseIntArray();
        }

        @Override
        public void onChanged() {
            final FeatureWrapper wrapper = _wrapper;
            final Feature feature = wrapper.feature;
            // Date features share one merged run, so any change rebuilds that whole run.
            if (feature.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE) {
                Log.d("ScrollingContainer", "onChanged from " + feature.getName());
                loadFromDateAdapters();
                return;
            }

            removeRepeatingFeatures();

            final int oldSize = wrapper.size;
            final Adapter adapter = _adapter;
            final int newSize = adapter.getCount();
            int index = 0;
            // Same start-index walk as in onListFeatureReady, also storing the new size in the
            // wrapper.
            for (int i = 0; i < _scrollingFeatures.size(); i++) {
                if (i == _mainScrollWrapperIndex) {
                    index += _dateItemSize;
                }
                FeatureWrapper wrap = _scrollingFeatures.get(i);
                if (wrapper == wrap) {
                    wrapper.size = newSize;
                    break;
                }
                index += wrap.size;
            }

            final SparseIntArray viewTypeMap = _viewTypeMap;
            final SparseArray<Deque<View>> viewCaches = _viewCaches;

            // Retrieve and store unused views in caches
            if (newSize < oldSize) {
                for (int i = newSize; i < oldSize; i++) {
                    // Each removal shifts the following item views down to this position
                    final View view = binding.scrollingContainerScrollContainer.getChildAt(index + newSize);
                    if (view == null) continue;
                    binding.scrollingContainerScrollContainer.removeViewAt(index + newSize);
                    int itemType = viewTypeMap.get(i, Integer.MIN_VALUE);
                    if (itemType > Integer.MIN_VALUE) {
                        Deque<View> cache = viewCaches.get(itemType);
                        if (cache == null) {
                            cache = new ArrayDeque<>();
                            viewCaches.put(itemType, cache);
                        }
                        Log.d("ScrollingContainer", "view added to cache for type " + itemType);
                        cache.add(view);
                    }
                }
            }

            final int color = FeatureColors.getColorOrDefault(feature.getColors().getBackground(), Color.WHITE);
            for (int i = 0; i < newSize; i++) {
                View convertView;
                // Each surviving position's view is detached so it can be handed to getView as the
                // convert view and put back at the same index.
                if (i < oldSize) {
                    convertView = binding.scrollingContainerScrollContainer.getChildAt(index);
                    binding.scrollingContainerScrollContainer.removeViewAt(index);
                } else {
                    convertView = null;
                }

                final int oldType = viewTypeMap.get(i, Integer.MIN_VALUE);
                final int newType = adapter.getItemViewType(i);
                viewTypeMap.put(i, newType);

                // A view whose type changed is cached under its old type. When no type was
                // recorded, as on the first change after onListFeatureReady, the view is dropped
                // instead.
                if (convertView != null && oldType != newType) {
                    if (oldType > Integer.MIN_VALUE) {
                        Deque<View> cache = viewCaches.get(oldType);
                        if (cache == null) {
                            cache = new ArrayDeque<>();
                            viewCaches.put(oldType, cache);
                        }
                        Log.d("ScrollingContainer", "view added to cache for type " + oldType);
                        cache.add(convertView);
                    }
                    convertView = null;
                }

                // A missing or mismatched view is taken from the cache for the new type, or left
                // null so the adapter inflates one.
                if (convertView == null) {
                    Deque<View> cache = viewCaches.get(newType);
                    if (cache != null) {
                        convertView = cache.poll();
                    }
                    Log.d("ScrollingContainer", convertView != null ? "view retrieved from cache for type " + newType : "no view in cache for type " + newType);
                }

                View view = adapter.getView(i, convertView, binding.scrollingContainerScrollContainer);
                view.setBackgroundColor(color);
                // The listener reads the item id at click time from the adapter at that position.
                view.setOnClickListener(new ItemClickListener(this, i));
                binding.scrollingContainerScrollContainer.addView(view, index++);
            }

            // Repeats are re-placed right away, without the posted pass.
            addRepeatingFeatures();
        }

        /**
         * Reports a click at a fixed position, asking the adapter for its current id when clicked.
         */
        public static final class ItemClickListener implements View.OnClickListener {
            public final ListFeatureObserver listFeatureObserver;
            public final int position;

            public ItemClickListener(ListFeatureObserver listFeatureObserver, int position) {
                this.listFeatureObserver = listFeatureObserver;
                this.position = position;
            }

            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                long itemId = this.listFeatureObserver._adapter.getItemId(this.position);
                this.listFeatureObserver._fragment.onListItemClick(null, view, this.position, itemId);
            }
        }
    }

    /**
     * Reports a click on a merged date item using the position within its own adapter and the id
     * captured when placed.
     */
    public static final class DateItemClickListener implements View.OnClickListener {
        public final ListFeatureInterface listFeature;
        public final Integer position;

        public final long id;

        public DateItemClickListener(ListFeatureInterface listFeature, Integer position, long id) {
            this.listFeature = listFeature;
            this.position = position;
            this.id = id;
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            this.listFeature.onListItemClick(null, view, this.position.intValue(), this.id);
        }
    }

    //region items that repeat
    public ArrayList<RepeatingWrapper> _repeatingFeatures;

    /**
     * Holds a feature placed every repeatingCount item views, or once only when isOnlyOnce is set;
     * ordered by the feature's ordering.
     */
    public static class RepeatingWrapper implements Comparable<RepeatingWrapper> {
        public final Feature feature;
        public final int repeatingCount;
        public final boolean isOnlyOnce;

        public RepeatingWrapper(Feature feature) {
            this.feature = feature;
            this.repeatingCount = feature.getRepeatingCount();
            this.isOnlyOnce = feature.isRepeatingOnce();
        }

        @Override
        public int compareTo(RepeatingWrapper o) {
            return feature.compareTo(o.feature);
        }
    }

    /**
     * Walks child positions 1 to the child count and, after each position divisible by a feature's
     * repeatingCount, inserts a tagged container with that feature's fragment. numInserted shifts
     * inserts past containers already added. Example: 7 children, count 3, not once only: inserts
     * at 3 and at 6 + 1 = 7. repeatingCount is used as a divisor, so a zero count throws
     * ArithmeticException.
     */
    public final void addRepeatingFeatures() {
        if (binding == null || _repeatingFeatures == null || _repeatingFeatures.isEmpty()) return;
        Log.d("ScrollingContainer", "addRepeatingFeatures");

        final int children = binding.scrollingContainerScrollContainer.getChildCount();

        // Reordering is allowed so the adds in this single transaction may be optimized together.
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setReorderingAllowed(true);
        int i;
        int numInserted = 0;
        for (i = 1; i <= children; i++) {

            for (RepeatingWrapper f : _repeatingFeatures) {
                final int mod = f.repeatingCount;
                if ((i % mod == 0) && (!f.isOnlyOnce || (i == mod))) {
                    final Fragment fragment = f.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), true);
                    final int containerId = View.generateViewId();
                    final FragmentContainerView container = new FragmentContainerView(requireContext());
                    container.setId(containerId);
                    container.setTag(R.id.repeating_feature_tag, new Object());
                    binding.scrollingContainerScrollContainer.addView(container, i + numInserted, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    transaction.add(containerId, fragment);
                    numInserted++;
                }
            }
        }

        transaction.commit();
    }

    /**
     * Posted after each change of content: the repeating features are placed again among the item
     * views as they now stand.
     */
    public final void reportContentAreaDimensions() {
        removeRepeatingFeatures();
        addRepeatingFeatures();
        // Placed at once, so that a removal before the next pass finds them in their containers.
        if (binding != null) {
            getChildFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Walks backwards so removing a tagged container does not shift children not yet visited, then
     * removes each container's fragment in one transaction.
     */
    public final void removeRepeatingFeatures() {
        if (binding == null) return;

        final int children = binding.scrollingContainerScrollContainer.getChildCount();
        Log.d("ScrollingContainer", "removeRepeatingFeatures: " + children);

        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setReorderingAllowed(true);
        for (int i = children - 1; i >= 0; i--) {
            final View view = binding.scrollingContainerScrollContainer.getChildAt(i);
            final Object tag = view.getTag(R.id.repeating_feature_tag);
            if (tag != null) {
                binding.scrollingContainerScrollContainer.removeViewAt(i);
                if (view instanceof FragmentContainerView) {
                    final FragmentContainerView container = (FragmentContainerView) view;
                    // getFragment only finds a fragment once its add has been executed, which
                    // reportContentAreaDimensions ensures.
                    final Fragment child = container.getFragment();
                    if (child != null) {
                        transaction.remove(child);
                    }
                }
            }
        }

        transaction.commit();
    }

    //endregion

    //region Banners and detail display
    public static class BannerViewTracker {
        /**
         * View id of the banner frame, reused when the view is rebuilt.
         */
        public final int viewId;
        public final boolean isTopBanner;

        public BannerViewTracker(int viewId, boolean isTopBanner) {
            this.viewId = viewId;
            this.isTopBanner = isTopBanner;
        }
    }

    /**
     * Tracks a feature with the number of child views it now occupies in the scroll container;
     * starts at 1 for a single fragment view, set to 0 for headless list fragments.
     */
    public static class FeatureWrapper implements Comparable<FeatureWrapper> {
        public final Feature feature;
        public int size;

        public FeatureWrapper(Feature feature) {
            this.feature = feature;
            this.size = 1;
        }

        @Override
        public int compareTo(FeatureWrapper o) {
            return feature.compareTo(o.feature);
        }
    }

    @Override
    public void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType displayType) {
        // A fullscreen entry on top forces every later detail into the fullscreen container too;
        // otherwise details replace the scroller's content. The chosen type is pushed so the next
        // call sees it.
        final Feature.DetailDisplayType prevDisplayType = _displayDeque.peekFirst();
        Feature.DetailDisplayType displayTypeToUse;
        int containerId;

        if (prevDisplayType == Feature.DetailDisplayType.FULLSCREEN || displayType == Feature.DetailDisplayType.FULLSCREEN) {
            displayTypeToUse = Feature.DetailDisplayType.FULLSCREEN;
            containerId = R.id.scrolling_container_contents_fullscreen;
        } else {
            containerId = R.id.scrolling_container_contents_scroller;
            displayTypeToUse = Feature.DetailDisplayType.NORMAL;
        }

        _displayDeque.addFirst(displayTypeToUse);

        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Put on the back stack so back navigation restores the previous content.
        transaction.addToBackStack(null);
        transaction.replace(containerId, fragment);

        // Navigation-capable fragments become the primary navigation fragment and receive back
        // handling first.
        if (fragment instanceof FeatureWithNav) {
            transaction.setPrimaryNavigationFragment(fragment);
        }

        transaction.commit();
    }

    // Delegate to the parent fragment when there is one.
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Starting from the parent routes the result to the parent's onActivityResult.
        Fragment parent = getParentFragment();
        if (parent != null) {
            parent.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pass activity result to child fragments
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    //endregion
}
