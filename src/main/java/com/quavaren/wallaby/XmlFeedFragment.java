/*
 * Shows a feed's panels in a horizontally paged carousel with a line-style page indicator, sizing
 * and colouring the pager from the XmlFeed passed in the arguments. The feature builds the feed
 * request and it is queued on the host's Volley queue. Both its success and error callbacks end in
 * onResponse, which replaces the adapter's panels and refreshes the indicator. A main-thread
 * Handler drives auto-advance: each page selection re-posts the switcher after the feature's
 * switch duration, onPause cancels it and onResume re-arms it. onAttach must run before
 * onCreateView and onActivityCreated, since both read the feature and provider it stores.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.XmlFeed;
import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class XmlFeedFragment extends Fragment implements ViewPager.OnPageChangeListener,
        Response.Listener<List<FeedPanel>>, Response.ErrorListener {
    private static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String ARG_FULL_HEIGHT = "com.quavaren.wallaby.FULL_HEIGHT";

    /**
     * Supplies one XmlPanelFragment per stored panel; as a FragmentStatePagerAdapter it may
     * destroy fragments for pages outside the pager's offscreen range and re-create them later
     * through getItem.
     */
    public static class FeedPanelPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maximum number of panels kept; 0 means no limit.
         */
        private final int _limit;
        private final String _featureTitle;
        private final ArrayList<FeedPanel> _panels = new ArrayList<>();

        public FeedPanelPagerAdapter(FragmentManager fm, int limit, String featureName) {
            super(fm);
            _limit = limit;
            _featureTitle = featureName;
        }

        @Override
        public int getCount() {
            return _panels.size();
        }

        @Override
        public Fragment getItem(int i) {
            return XmlPanelFragment.newInstance(_panels.get(i), _featureTitle);
        }

        /**
         * Replaces the panel list, and null just clears it. With a limit of 5 and 8 incoming
         * panels only the first 5 are kept, while with limit 0 all 8 are. notifyDataSetChanged
         * runs in every case, so the pager redraws even after a clear.
         */
        public void setData(List<FeedPanel> panels) {
            _panels.clear();
            if (panels != null) {
                if (_limit == 0) {
                    _panels.addAll(panels);
                } else {
                    for (int i = 0; i < panels.size() && i < _limit; i++) {
                        FeedPanel panel = panels.get(i);
                        _panels.add(panel);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The arguments go in the bundle so the framework can re-create the fragment with them;
     * onAttach reads them back.
     */
    public static XmlFeedFragment newInstance(XmlFeed feature, int fullHeight) {
        XmlFeedFragment f = new XmlFeedFragment();
        Bundle b = new Bundle(2);
        b.putParcelable(ARG_FEATURE, feature);
        b.putInt(ARG_FULL_HEIGHT, fullHeight);
        f.setArguments(b);
        return f;
    }

    /**
     * Bound to the main looper because the switcher moves the ViewPager, which must be touched on
     * the UI thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Advances one page and wraps to the first. With 3 panels on page 2, the next index 3 is not
     * below 3, so it goes to 0. Nothing happens while the adapter is empty, and any other pending
     * copy of the runnable is removed first.
     */
    private final Runnable _panelSwitcher = new Runnable() {
        @Override
        public void run() {
            _handler.removeCallbacks(this);

            int c = _adapter.getCount();
            if (c > 0) {
                int i = _pager.getCurrentItem() + 1;
                _pager.setCurrentItem(i >= c ? 0 : i, true);
            }
        }
    };

    private VolleyProvider _volleyProvider;
    private XmlFeed _feature;
    /**
     * Pixel height used when the feature's size is 3; it comes from the arguments, or from the
     * parent container's content area when nested in one.
     */
    private int _fullHeight;

    private LinePageIndicator _pageIndicator;
    private ViewPager _pager;
    private FeedPanelPagerAdapter _adapter;
    /**
     * The in-flight feed request; it is null before any request is queued and after onStop cancels
     * it.
     */
    private Request<?> _feedRequest;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A request is queued when none exists or the last one already delivered a response, so a
        // fragment whose view is re-created asks for fresh data. On first creation this queues the
        // request, and the non-null field then stops onStart from queuing a second one.
        if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
            _feedRequest = _feature.getFeedRequest(this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must supply the request queue; a failed cast is rethrown with a message
            // naming the context.
            _volleyProvider = (VolleyProvider)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement VolleyProvider");
        }

        Bundle a = getArguments();
        if (a == null) {
            throw new IllegalArgumentException("missing args");
        }

        _feature = a.getParcelable(ARG_FEATURE);
        _fullHeight = a.getInt(ARG_FULL_HEIGHT);

        // When nested inside a FeatureContainerFragment, its content area height replaces the
        // height passed in the arguments.
        Fragment f = getParentFragment();
        if (f instanceof FeatureContainerFragment) {
            _fullHeight = ((FeatureContainerFragment)f).getContentAreaHeight();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_xml_feed, container, false);
        v.setOnTouchListener(ZeroTouchListener.Instance);

        _pager = (ViewPager)v.findViewById(R.id.pager);
        _pageIndicator = (LinePageIndicator)v.findViewById(R.id.indicator);

        RelativeLayout.LayoutParams pagerLayout = (RelativeLayout.LayoutParams)_pager.getLayoutParams();
        RelativeLayout.LayoutParams indicatorLayout = (RelativeLayout.LayoutParams)_pageIndicator.getLayoutParams();

        // Each dot location pins either the pager or the indicator to the top and places the other
        // relative to it. HIDDEN only hides the indicator, so it still takes up layout space.
        switch(_feature.getDotLocation()) {
        case ABOVE:
            indicatorLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            pagerLayout.addRule(RelativeLayout.BELOW, R.id.indicator);
            break;
        case BELOW:
            pagerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            indicatorLayout.addRule(RelativeLayout.BELOW, R.id.pager);
            break;
        // In BOTTOM and TOP the indicator is aligned to an edge of the pager rather than placed
        // beside it, so it overlays the pager's content.
        case BOTTOM:
            pagerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            indicatorLayout.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.pager);
            break;
        case TOP:
            pagerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            indicatorLayout.addRule(RelativeLayout.ALIGN_TOP, R.id.pager);
            break;
        case HIDDEN:
            pagerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            _pageIndicator.setVisibility(View.INVISIBLE);
            break;
        }

        int pagerHeight;
        // Size 1 uses the small dimension, 4 the large one, and 3 the full height worked out in
        // onAttach. Any other value uses the medium dimension.
        switch (_feature.getSize()) {
        case 1:
            pagerHeight = getResources().getDimensionPixelSize(R.dimen.feed_size_small);
            break;
        case 4:
            pagerHeight = getResources().getDimensionPixelSize(R.dimen.feed_size_large);
            break;
        case 3:
            pagerHeight = _fullHeight;
            break;
        default:
            pagerHeight = getResources().getDimensionPixelSize(R.dimen.feed_size_medium);
            break;
        }

        // Only the pager's height is set; the params are re-applied to both views so the added
        // rules and the height take effect.
        pagerLayout.height = pagerHeight;
        _pager.setLayoutParams(pagerLayout);
        _pageIndicator.setLayoutParams(indicatorLayout);

        FeatureColors colors = _feature.getColors();

        v.setBackgroundColor(colors.getBackground());
        // The selected line uses the button colour and the others the foreground colour, drawn
        // over the feature background.
        _pageIndicator.setSelectedColor(colors.getButtonNormal());
        _pageIndicator.setUnselectedColor(colors.getForeground());

        _adapter = new FeedPanelPagerAdapter(getChildFragmentManager(), _feature.getLimit(), _feature.getName());
        // Keeps two pages on each side of the current one alive, so neighbouring panels are not
        // rebuilt while swiping or auto-advancing.
        _pager.setOffscreenPageLimit(2);
        _pager.setAdapter(_adapter);
        _pageIndicator.setViewPager(_pager);

        // The listener is set on the indicator rather than on the pager, since the indicator was
        // bound to the pager just above and relays its page events.
        _pageIndicator.setOnPageChangeListener(this);

        return v;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onErrorResponse(VolleyError error) {
        // An error carrying a cached response is treated as a success with the cached panels. If
        // that data cannot be cast, the wrapped cause is logged as the error instead.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse cachedResponse = (VolleyErrorWithCachedResponse)error;
            try {
                onResponse((List<FeedPanel>)cachedResponse.response);
                return;
            } catch (ClassCastException e) {
                Log.e("XmlFeedFragment", "Cached data was not of correct type: " + e.getMessage());
                error = (VolleyError)cachedResponse.getCause();
            }
        }

        Log.e("XmlFeedFragment", "Error loading feed: " + (error != null ? error.getMessage() : "null"), error);
        // Any other failure hands an empty list to onResponse, which clears the pager and the
        // indicator.
        onResponse(new ArrayList<FeedPanel>(0));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // no implementation
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // no implementation
    }

    @Override
    public void onPageSelected(int position) {
        // The duration goes to postDelayed, so it is in milliseconds, and zero or less turns
        // auto-advance off. Removing before posting keeps one pending switch and restarts the
        // countdown on every page change. With 5000, a manual swipe pushes the next advance to 5
        // seconds after that swipe.
        long switchDuration = _feature.getSwitchDuration();
        if (switchDuration > 0) {
            _handler.removeCallbacks(_panelSwitcher);
            _handler.postDelayed(_panelSwitcher, switchDuration);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops auto-advance while the fragment is not in the foreground.
        _handler.removeCallbacks(_panelSwitcher);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPageSelected ignores its position, so passing 0 just re-arms the timer for whichever
        // page is showing.
        onPageSelected(0);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A request cancelled in onStop is queued again here.
        if (_feedRequest == null) {
            _feedRequest = _feature.getFeedRequest(this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling here and clearing the field makes onStart queue a fresh request on
        // the next start.
        if (_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
        }
    }

    @Override
    public void onResponse(List<FeedPanel> response) {
        // The indicator must be told separately so it redraws its lines for the new page count.
        _adapter.setData(response);
        _pageIndicator.notifyDataSetChanged();
    }

}
