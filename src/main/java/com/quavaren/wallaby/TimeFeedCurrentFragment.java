/*
 * Shows the one TimeItem from a time-based feed whose start time is the latest one not in the
 * future, and redraws it when the next item's start time arrives. onAttach reads the arguments and
 * builds the date formats, and onCreateView picks a layout and colours it. onResume then either
 * queues a Volley request through loadFeed or redraws. Both onResponse and onErrorResponse store
 * the list and call updateDisplay, which binds the chosen item and posts _updateRunnable on
 * _handler for the next change. In scroller mode the view is wrapped in a one-row adapter that is
 * handed once to the ready listener.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TimeFeed;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeFeedCurrentFragment extends Fragment implements View.OnClickListener,
        Response.Listener<List<TimeItem>>, Response.ErrorListener, ListFeatureInterface {

    /**
     * Bundle keys written by newInstance and read back in onAttach.
     */
    private static final String FEATURE_ARG = "com.quavaren.wallaby.FEATURE";
    private static final String IS_IN_SCROLLER_ARG = "com.quavaren.wallaby.IS_IN_SCROLLER";

    /**
     * Bound to the main looper, so delayed updates run on the UI thread; updateDisplay and onPause
     * remove pending callbacks, which keeps at most one update queued.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    public boolean _reloadOnNextUpdate = false;
    /**
     * updateDisplay treats this list as ordered by start time; null or empty means nothing to
     * show.
     */
    public List<TimeItem> _items;
    public TimeFeed _feature;
    /**
     * Compared by reference in updateDisplay to skip rebinding an unchanged item.
     */
    public TimeItem _currentItem;
    /**
     * A request that is non-null and has no delivered response stops loadFeed from queuing a
     * duplicate.
     */
    public Request<?> _feedRequest;
    /**
     * Only created in scroller mode; stays null otherwise.
     */
    public TimeFeedSingleAdapter _adapter;
    public boolean _isInScroller;
    public ListFeatureInterface.OnListFeatureReadyListener _readyListener;

    // views of the inflated layout, any of which may be absent
    public NetworkImageView _image;
    public TextView _title;
    public TextView _subtitle;
    public TextView _date;
    public ColorableImageButton _shareButton;
    public ColorableImageButton _favoriteButton;

    /**
     * Built in onAttach; which of _dayFormat and _stopTimeFormat are null picks one of four date
     * layouts in updateDisplay, and _dateStringFormat takes two or three arguments to match.
     */
    public SimpleDateFormat _dayFormat;
    public SimpleDateFormat _startTimeFormat;
    public SimpleDateFormat _stopTimeFormat;
    public String _dateStringFormat;

    // Interfaces from our activity
    public ShareProvider _shareProvider;
    public VolleyProvider _volleyProvider;
    public FeatureSupportInterface _featureSupport;
    public FavoriteManager _favoriteManager;

    public static TimeFeedCurrentFragment newInstance(TimeFeed feature, boolean isInScroller) {
        TimeFeedCurrentFragment fragment = new TimeFeedCurrentFragment();

        Bundle args = new Bundle(2);
        args.putParcelable(FEATURE_ARG, feature);
        args.putBoolean(IS_IN_SCROLLER_ARG, isInScroller);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Clears the wrap-around flag, then queues a new request only when none is pending; the
     * fragment is both listeners, so the result arrives in onResponse or onErrorResponse.
     */
    public final void loadFeed() {
        _reloadOnNextUpdate = false;

        if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
            _feedRequest = _feature.getFeedRequest(this, this);
            VolleyProvider provider = _volleyProvider;

            provider.getRequestQueue().add(_feedRequest);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement all three interfaces, or these casts throw
        // ClassCastException.
        _shareProvider = (ShareProvider) context;
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        _isInScroller = args.getBoolean(IS_IN_SCROLLER_ARG);

        _feature = args.getParcelable(FEATURE_ARG);
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument " + FEATURE_ARG);
        }

        // Favorites are kept per feature id.
        _favoriteManager = FavoriteManager.getInstance(context, _feature.getId(), true);

        // The start format is built for every feature, so the date line always has at least the
        // start time.
        _startTimeFormat = new SimpleDateFormat(_feature.getStartTag().outputFormat, Locale.getDefault());

        // Day and stop tags give day_start_stop with three arguments; day only gives day_start
        // with two; stop only gives time_start_stop with two; neither leaves the format null, and
        // updateDisplay prints the start time alone.
        if (_feature.getDayTag() != null && !_feature.getDayTag().isEmpty()) {
            _dayFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());

            if (_feature.getStopTag() != null && !_feature.getStopTag().isEmpty()) {
                Log.d("TimeFeedCurrentFragment", "has dayTag - stopTag = " + _feature.getStopTag());
                _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
                _dateStringFormat = getString(R.string.day_start_stop);
            } else {
                _stopTimeFormat = null;
                _dateStringFormat = getString(R.string.day_start);
            }
        } else {
            _dayFormat = null;

            if (_feature.getStopTag() != null && !_feature.getStopTag().isEmpty()) {
                Log.d("TimeFeedCurrentFragment", "stopTag = " + _feature.getStopTag());
                _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
                _dateStringFormat = getString(R.string.time_start_stop);
            } else {
                _stopTimeFormat = null;
                _dateStringFormat = null;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The favorite toggle reads the button's own selected state to decide add or remove, then
        // flips it.
        int id = view.getId();

        if (id == R.id.favorite) {
            if (view.isSelected()) {
                _favoriteManager.removeFavorite(_currentItem);
                view.setSelected(false);
            } else {
                _favoriteManager.addFavorite(_currentItem);
                view.setSelected(true);
            }
        } else if (id == R.id.share) {
            _shareProvider.shareItem(_currentItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView;

        // Image type 0 or no image tag uses the image-less layout, type 1 the standard one, and
        // any other value the right-hand variant.
        if (_feature.getImageType() == 0 || _feature.getImageTag() == null) {
            rootView = inflater.inflate(R.layout.time_feed_current_fragment_noimage, container, false);
        } else if (_feature.getImageType() == 1) {
            rootView = inflater.inflate(R.layout.time_feed_current_fragment, container, false);
        } else {
            rootView = inflater.inflate(R.layout.time_feed_current_fragment_right, container, false);
        }

        // A layout may lack some of these views, so the text and image views are null-checked
        // before use.
        _image = (NetworkImageView) rootView.findViewById(R.id.image);
        _title = (TextView) rootView.findViewById(R.id.title);
        _subtitle = (TextView) rootView.findViewById(R.id.subtitle);
        _date = (TextView) rootView.findViewById(R.id.date);
        _shareButton = (ColorableImageButton) rootView.findViewById(R.id.share);
        _favoriteButton = (ColorableImageButton) rootView.findViewById(R.id.favorite);

        FeatureColors colors = _feature.getColors();
        int foreground = colors.getForeground();

        rootView.setBackgroundColor(colors.getBackground());

        if (_title != null) {
            _title.setTextColor(foreground);
        }

        if (_subtitle != null) {
            _subtitle.setTextColor(foreground);
        }

        if (_date != null) {
            _date.setTextColor(foreground);
        }

        if (_image != null) {
            _image.setScaleType(_feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP
                    : ImageView.ScaleType.FIT_CENTER);
        }

        if (_feature.hasFavorite()) {
            _favoriteButton.setColors(colors);
            _favoriteButton.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            _favoriteButton.setVisibility(View.INVISIBLE);
        }

        if (_feature.hasShare()) {
            _shareButton.setColors(colors);
            _shareButton.setOnClickListener(this);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }

        final View contentView;
        // In scroller mode the adapter owns the inflated view and the fragment returns null, so
        // the host shows the row through the adapter passed to the ready listener.
        if (_isInScroller) {
            _adapter = new TimeFeedSingleAdapter(rootView);
            contentView = null;
        } else {
            contentView = rootView;
        }

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops view references so a destroyed view is not kept alive or written to.
        _image = null;
        _title = null;
        _subtitle = null;
        _date = null;
        _shareButton = null;
        _favoriteButton = null;
        // Clearing the current item makes updateDisplay bind a recreated view.
        _currentItem = null;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Cleared so a later loadFeed may queue a fresh request.
        _feedRequest = null;

        // An error carrying a cached response is delivered as if it were a normal response.
        if (error instanceof VolleyErrorWithCachedResponse) {
            Object response = ((VolleyErrorWithCachedResponse) error).response;

            try {
                onResponse((List<TimeItem>) response);
                return;
            } catch (ClassCastException e) {
                Log.e("TimeFeedCurrentFragment", "Cached data was not of the correct type: " + e.getMessage(), e);
                // Falls back to the underlying cause, which may be null, hence the check below.
                error = (VolleyError) error.getCause();
            }
        }

        if (error != null) {
            Log.e("TimeFeedCurrentFragment", "Error loading feed: " + error.getMessage(), error);
        }

        // An empty list makes updateDisplay return early but still fires the ready listener; the
        // next onResume sees the empty list and calls loadFeed again.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onListItemClick(ListView listView, View itemView, int position, long id) {
        // Items without a link ignore the click.
        if (TextUtils.isEmpty(_currentItem.getLink())) {
            return;
        }

        Feature.DetailDisplayType displayType = _feature.getContentDisplayType();

        RegistrationClient client = _featureSupport.getRegistrationClient();
        final String linkUrl;
        // When a registration client exists it may rewrite the link before it is opened.
        if (client != null) {
            linkUrl = client.processWebLink(_currentItem.getLink());
        } else {
            linkUrl = _currentItem.getLink();
        }

        // EXTERNAL hands the link to another app through a view intent, showing an alert if none
        // can handle it; any other display type opens it in a WebLinkFragment with the feature's
        // colours.
        if (displayType == Feature.DetailDisplayType.EXTERNAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.error_no_browser, false);
                alert.show(getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature.getColors();
            WebLinkFragment detailFragment = WebLinkFragment.newInstance(linkUrl, colors.getBackground(), colors.getForeground());
            _featureSupport.showFeatureContentFragment(this, _feature, displayType, detailFragment);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops scheduled redraws while paused; onResume redraws and reschedules.
        _handler.removeCallbacks(_updateRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing or empty list triggers a load; otherwise the current item is recomputed, since
        // time may have passed while paused.
        if (_items == null || _items.size() == 0) {
            loadFeed();
        } else {
            updateDisplay();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only when favorites are enabled; onStop tests the same condition, so register
        // and unregister stay paired.
        if (_feature.hasFavorite()) {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(_favoritesChangedReceiver,
                    new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (_feedRequest != null) {
            // Cancels any in-flight request and nulls it so the next loadFeed builds a new one.
            _feedRequest.cancel();
            _feedRequest = null;
        }

        if (_feature.hasFavorite()) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_favoritesChangedReceiver);
        }
    }

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener) {
        // Called once by onResponse and then cleared.
        _readyListener = listener;
    }

    // Reloads the feed when a wrap-around flagged it, otherwise redraws.
    public final Runnable _updateRunnable = new TargetActionRunnable(11, this);

    /**
     * Updates the view and queues the next update
     */
    public final void updateDisplay() {
        // Removing first means each call replaces, rather than adds to, the queued update.
        _handler.removeCallbacks(_updateRunnable);
        int numItems = (_items != null) ? _items.size() : 0;

        if (numItems == 0) {
            return;
        }

        int curTime = 0;
        Date date = new Date();

        // Finds the first item starting after now. With items at 9:00, 10:00 and 11:00 and now
        // 10:30, the loop stops at index 2 and the decrement gives index 1, the 10:00 item. Before
        // 9:00 it stops at 0 and shows the first item; after 11:00 it ends at 3 and shows the
        // last.
        for (; curTime < numItems; ++curTime) {
            if (date.before(_items.get(curTime).getStartTime())) {
                break;
            }
        }

        if (curTime > 0) {
            --curTime;
        }

        TimeItem item = _items.get(curTime);

        // Views are rebound only when the chosen item changes, or after onDestroyView cleared
        // _currentItem.
        if (_currentItem != item) {
            _currentItem = item;

            if (_image != null) {
                String url;
                if (TextUtils.isEmpty(item.getImageLink())) {
                    // Items with no image link use the feature's default image.
                    url = _feature.getDefaultImage();
                } else {
                    url = item.getImageLink();
                }
                _image.setImageUrl(url, _volleyProvider.getImageLoader());
            }

            if (_title != null) {
                // Title and subtitle are parsed as HTML only when their feed tag says so; the
                // subtitle is also trimmed.
                _title.setText(_feature.getTitleTag().isHtml ? Html.fromHtml(item.getTitle()) : item.getTitle());
            }

            if (_subtitle != null) {
                _subtitle.setText(_feature.getSubtitleTag().isHtml ?
                        RichTextUtils.trim(Html.fromHtml(item.getSubtitle())) : item.getSubtitle());
            }

            if (_date != null) {
                Date startTime = item.getStartTime();
                if (_dayFormat != null) {
                    if (_stopTimeFormat != null) {
                        // Arguments follow the chosen format string: day, start, stop; day, start;
                        // or start, stop.
                        _date.setText(String.format(Locale.US, _dateStringFormat,
                                _dayFormat.format(startTime),
                                _startTimeFormat.format(startTime),
                                _stopTimeFormat.format(item.getStopTime())));
                    } else {
                        _date.setText(String.format(Locale.US, _dateStringFormat,
                                _dayFormat.format(startTime),
                                _startTimeFormat.format(startTime)));
                    }
                } else if (_stopTimeFormat != null) {
                    _date.setText(String.format(Locale.US, _dateStringFormat,
                            _startTimeFormat.format(startTime),
                            _stopTimeFormat.format(item.getStopTime())));
                } else {
                    _date.setText(_startTimeFormat.format(startTime));
                }
            }

            if (_feature.hasFavorite()) {
                // Refreshes the favorite state for the newly shown item.
                _favoriteButton.setSelected(_favoriteManager.isFavorite(_currentItem));
            }

            if (_adapter != null) {
                // Tells the list hosting the adapter to redraw its single row.
                _adapter.notifyDataSetChanged();
            }
        }

        // Stays 0 when the last item is showing in a feed that is neither daily nor weekly, so no
        // further update is posted.
        long nextUpdate = 0;

        if (curTime + 1 < numItems) {
            TimeItem next = _items.get(curTime + 1);

            // Next item at 11:00 and now 10:30 gives 1,800,000 ms, posted as 1,800,001.
            nextUpdate = next.getStartTime().getTime() - date.getTime();
        } else if (_feature.isDaily()) {
            // end of a daily list: update one day after the first item's start

            Calendar nextUpdateTime = Calendar.getInstance();
            // If the first item started at 9:00 today, the update is due at 9:00 tomorrow,
            // measured from now.
            nextUpdateTime.setTime(_items.get(0).getStartTime());
            nextUpdateTime.add(Calendar.DAY_OF_MONTH, 1);
            nextUpdate = nextUpdateTime.getTimeInMillis() - date.getTime();

            // Only the wrap-around paths set this flag; _updateRunnable then reloads instead of
            // redrawing, and loadFeed clears it.
            _reloadOnNextUpdate = true;
        } else if (_feature.isWeekly()) {
            // end of a weekly list: update seven days after the first item's start

            Calendar nextUpdateTime = Calendar.getInstance();
            nextUpdateTime.setTime(_items.get(0).getStartTime());
            nextUpdateTime.add(Calendar.DAY_OF_MONTH, 7);
            nextUpdate = nextUpdateTime.getTimeInMillis() - date.getTime();

            _reloadOnNextUpdate = true;
        }

        // A zero or negative delay, for example when the wrap-around time has already passed,
        // posts nothing.
        if (nextUpdate > 0) {
            // one millisecond past the next start time
            _handler.postDelayed(_updateRunnable, nextUpdate + 1);
        }
    }

    /**
     * Receives the feed data from the volley request
     */
    @Override
    public void onResponse(List<TimeItem> response) {
        // Replaces any earlier list; the list may be empty.
        _items = response;
        updateDisplay();

        // The ready listener is notified only in scroller mode, and only once.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
            _readyListener = null;
        }
    }

    // special adapter for a single item
    public class TimeFeedSingleAdapter extends BaseAdapter implements DateAdapterInterface {

        /**
         * The same inflated view is returned for every position; convertView is ignored.
         */
        public final View _view;

        public TimeFeedSingleAdapter(View view) {
            _view = view;
        }

        @Override
        public int getCount() {
            // One row whenever the fragment holds items, zero otherwise.
            return (_items != null && _items.size() > 0) ? 1 : 0;
        }

        @Override
        public Date getDateForItem(int position) {
            // The epoch date stands in when no item is bound yet.
            return _currentItem != null ? _currentItem.getStartTime() : new Date(0);
        }

        @Override
        public Object getItem(int position) {
            return _currentItem;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return _view;
        }
    }

    /**
     * Re-reads the favorite state of the shown item when favorites for this feature change; the
     * null checks cover broadcasts arriving before the first item is bound or after the view is
     * destroyed.
     */
    public final BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_currentItem != null && _favoriteButton != null && _favoriteManager != null) {
                _favoriteButton.setSelected(_favoriteManager.isFavorite(_currentItem));
            }
        }
    };
}
