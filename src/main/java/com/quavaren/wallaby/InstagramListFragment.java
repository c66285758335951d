/*
 * Shows a feature's Instagram items in a list loaded through the host's Volley request queue. It
 * runs either standalone, with its own title, progress view and pull-to-refresh, or embedded in a
 * scroller, where it builds no view and hands its adapter to a ready listener. onAttach reads the
 * feature and the scroller flag from the arguments and casts the host to VolleyProvider, and
 * onActivityCreated then builds the adapter and starts the first load. update, onRefresh and
 * onStart all reuse one _request, which onStop cancels and clears so the next onStart reloads.
 * Success and error both end in onResponse, which fills the adapter (empty on error) and then
 * shows the list or notifies the listener.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.CircleNetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.InstagramItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Instagram;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.util.RichTextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InstagramListFragment extends ListWithProgressFragment implements
		SwipeRefreshLayout.OnRefreshListener, ListFeatureInterface,
		Response.Listener<List<InstagramItem>>, Response.ErrorListener {
	
    private static final String TAG = "InstagramListFragment";
    
	/**
	 * Bundle keys that newInstance writes and onAttach reads back.
	 */
	private static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
	private static final String ARG_IN_SCROLLER = "com.quavaren.wallaby.IS_IN_SCROLLER";
	
	/**
	 * Read once when the class loads, so a later change of the device locale does not change these
	 * formats or the age labels.
	 */
	public static final Locale DEFAULT_LOCALE = Locale.getDefault();
	/**
	 * Shared by every adapter: getView uses DATE_FORMAT for items a day old or more, and compares
	 * the item's YEAR_FORMAT with the current one to decide whether to append the year.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", DEFAULT_LOCALE);
	public static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", DEFAULT_LOCALE);
	
	/**
	 * The values go in the arguments Bundle rather than the constructor, so a fragment recreated
	 * through the empty constructor still finds them in onAttach.
	 */
	public static InstagramListFragment newInstance(Instagram feature, boolean isInScroller) {
		InstagramListFragment f = new InstagramListFragment();
		Bundle args = new Bundle(2);
		args.putParcelable(ARG_FEATURE, feature);
		args.putBoolean(ARG_IN_SCROLLER, isInScroller);
		f.setArguments(args);
		return f;
	}

	/**
	 * The host cast in onAttach; it supplies the request queue for loads and the image loader for
	 * every row.
	 */
	public VolleyProvider _volleyProvider;
	
	public Instagram _feature;
	
	/**
	 * Created only by onCreateView outside a scroller, so it stays null in scroller mode and each
	 * use checks _isInScroller first.
	 */
	public SwipeRefreshLayout _swipeRefreshLayout;
	
	/**
	 * Set by update and kept across refreshes; it is cleared only by onStop after cancelling, and
	 * onStart treats null as a load that must be restarted.
	 */
	public Instagram.InstagramRequest _request;
		
	public boolean _isInScroller;
	
	/**
	 * Read only in scroller mode, from onResponse.
	 */
	public ListFeatureInterface.OnListFeatureReadyListener _readyListener;
	
	public InstagramAdapter _adapter;
	
	public InstagramListFragment() {
		super(R.layout.list_fragment);
	}

	/**
	 * Runs after onAttach and onCreateView, so _feature is set and, outside a scroller,
	 * _swipeRefreshLayout exists when update(true) hides the list.
	 */
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_adapter = new InstagramAdapter();
		setListAdapter(_adapter);
		setEmptyText(RichTextUtils.stringWithColor(getString(R.string.empty_text_instagram), _feature.getColors().getForeground()));
		update(true);
	}

	@Override public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host does not implement VolleyProvider.
		_volleyProvider = (VolleyProvider) context;
		Bundle args = getArguments();
		_isInScroller = args.getBoolean(ARG_IN_SCROLLER);
		_feature = (Instagram) args.getParcelable(ARG_FEATURE);
		// Fails at once, so later uses of _feature in onActivityCreated, onCreateView and the
		// adapter can assume it is set.
		if (_feature == null) {
			throw new IllegalStateException("Missing required argument " + ARG_FEATURE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// No own view when shown inside a scroller
		if (_isInScroller) return null;
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		if (view == null) return null;
		
		// Returning true consumes every touch on the background, so touches there are not passed
		// on to the parent.
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		
		FeatureColors colors = _feature.getColors();
		
		int fgColor = colors.getForeground();

		TextView titleView = (TextView) view.findViewById(R.id.title_view);
		if (_feature.showTitle()) {
			titleView.setBackgroundColor(colors.getTitleBackground());
			titleView.setTextColor(colors.getTitleText());
			titleView.setText(_feature.getName());
			int gravity = Gravity.BOTTOM;
			// The title sits at the bottom and either at the start edge or centred; for example it
			// is BOTTOM|START when titleAlignStart is true.
			gravity |= (_feature.titleAlignStart()) ? Gravity.START : Gravity.CENTER_HORIZONTAL;
			titleView.setGravity(gravity);
		} else {
			titleView.setVisibility(View.GONE);
		}

		// Don't use the default divider
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setDividerHeight(0);

		// Put the view in a SwipeRefreshLayout so we can pull to refresh
		_swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
		// The inflated view becomes the only child and fills the layout, and this wrapper is
		// returned as the fragment's root so pull gestures reach it.
		_swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		_swipeRefreshLayout.setOnRefreshListener(this);
		_swipeRefreshLayout.setBackgroundColor(colors.getBackground());
		// The refresh spinner cycles through the feature's header, button and foreground colours.
		_swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(), colors.getButtonPressed(), fgColor);
		
		return _swipeRefreshLayout;
	}

	/**
	 * After logging, this reuses the success path with null, which empties the adapter and brings
	 * the list back with its empty text instead of leaving the progress view up.
	 */
	@Override public void onErrorResponse(VolleyError volleyError) {
		Log.e(TAG, "Error loading Instagram items: " + volleyError.getMessage(), volleyError);
		onResponse(null);
	}

	/**
	 * Opens the item's link in any app that handles ACTION_VIEW; if there is none, a toast is
	 * shown instead.
	 */
	@Override public void onListItemClick(ListView l, View v, int position, long id) {
		InstagramItem item = (InstagramItem) _adapter.getItem(position);
		Uri uri = Uri.parse(item.getLink());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Show a message.
			Toast.makeText(getActivity(), R.string.alert_message_missing_browser, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Pull-to-refresh draws its own indicator, so the list is not swapped for the progress view.
	 */
	@Override public void onRefresh() {
		update(false);
	}

	/**
	 * On the first start onActivityCreated has already set _request, so no second load is queued.
	 */
	@Override public void onStart() {
		super.onStart();
		// A load cancelled in onStop is started again.
		if (_request == null) {
			update(false);
		}
	}

	@Override public void onStop() {
		super.onStop();
		// Cancel Volley request
		if (_request != null) {
			_request.cancel();
			_request = null;
		}
	}
	
	/**
	 * Only stored here; onResponse calls it when the fragment is in a scroller.
	 */
	@Override public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener) {
		_readyListener = listener;
	}
	
	/**
	 * Starts or repeats a load. showProgress only matters outside a scroller, where the list is
	 * replaced by the progress view until onResponse.
	 */
	public final void update(boolean showProgress) {
		// Show the progress spinner when not in a scroller
		if (! _isInScroller && showProgress) {
			// Animates only while resumed; before that the change is applied at once.
			if (this.isResumed()) {
				setListShown(false);
			} else {
				setListShownNoAnimation(false);
			}
			// Disabled so a pull cannot start a second load while the progress view is up;
			// onResponse enables it again.
			_swipeRefreshLayout.setEnabled(false);
		}
		// Load the Instagram items
		if (_request == null) {
			// The request object is created once, then added to the queue again on each later
			// update.
			_request = _feature.getInstagramRequest();
		}
		// This fragment receives both the success and the error callback.
		_request.add(_volleyProvider.getRequestQueue(), this, this);
	}
	
	/**
	 * Also called with null from onErrorResponse; setData turns null into an empty list.
	 */
	@Override public void onResponse(List<InstagramItem> response) {
		_adapter.setData(response);
		if (! _isInScroller) {
			_swipeRefreshLayout.setRefreshing(false);
			_swipeRefreshLayout.setEnabled(true);
			if (this.isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
		} else if (_readyListener != null) {
			// In a scroller the fragment has no view of its own, so the filled adapter is handed
			// to the listener to display.
			_readyListener.onListFeatureReady(this, _feature, _adapter);
		}
	}
	
	/**
	 * Keeps a row's child views in the row's tag, so the lookups and the one-time styling run only
	 * when a row view is first inflated, not when it is recycled.
	 */
	public static class Holder {
		public NetworkImageView image;
		public CircleNetworkImageView userImage;
		public TextView userName;
		public TextView date;
		public TextView caption;
		
		public static Holder get(View convertView, Instagram feature, int imageHeight) {
			// A recycled view already carries its Holder, styled when it was first created.
			if (convertView.getTag() instanceof Holder) {
				return (Holder) convertView.getTag();
			}
			Holder holder = new Holder();
			NetworkImageView image = holder.image = (NetworkImageView) convertView.findViewById(R.id.image);
			CircleNetworkImageView userImage = holder.userImage = (CircleNetworkImageView) convertView.findViewById(R.id.user_image);
			TextView userName = holder.userName = (TextView) convertView.findViewById(R.id.user_name);
			TextView date = holder.date = (TextView) convertView.findViewById(R.id.date);
			TextView caption = holder.caption = (TextView) convertView.findViewById(R.id.caption);
			
			FeatureColors colors = feature.getColors();
			int fgColor = colors.getForeground();
			
			Drawable d = convertView.findViewById(R.id.container).getBackground();
			// Tints the row container's background by multiplying the feature background colour
			// into its drawable.
			d.setColorFilter(colors.getBackground(), PorterDuff.Mode.MULTIPLY);
			
			// Set image height to display width
			ViewGroup.LayoutParams params = image.getLayoutParams();
			params.height = imageHeight;
			image.setLayoutParams(params);
			
			// User image border color
			userImage.setBorderColor(fgColor);
			
			// User name color
			userName.setTextColor(fgColor);
			
			// Date text color
			date.setTextColor(fgColor);
			
			// Caption color
			caption.setTextColor(fgColor);
			
			convertView.setTag(holder);
			return holder;
		}
	}
	
	/**
	 * Non-static so it can use the enclosing fragment's getActivity, _feature and _volleyProvider;
	 * it must be built after attach, as onActivityCreated does.
	 */
	public class InstagramAdapter
			extends ArrayAdapter<InstagramItem>
			implements DateAdapterInterface {
		public final LayoutInflater _inflater;
		public final int _imageHeight;

		public InstagramAdapter() {
			super(getActivity(), 0);
			_inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Read once when the adapter is built; every row uses the same value.
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			_imageHeight = displayMetrics.widthPixels; // width = screen width, height = screen width
		}

		/**
		 * Inflates only when no recycled view is offered, then lets Holder reuse or build the
		 * cached children.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.instagram_item_view, parent, false);
			}
			Holder holder = Holder.get(convertView, _feature, _imageHeight);
			InstagramItem item = getItem(position);
			
			// Image
			holder.image.setImageUrl(item.getImageLink(), _volleyProvider.getImageLoader());
			
			// User name
			holder.userImage.setImageUrl(item.getUserImageLink(), _volleyProvider.getImageLoader());
			holder.userName.setText(item.getUserName());
			
			// Date
			Date date = item.getDate();
			// The age in milliseconds picks the unit: seconds under a minute, minutes under an
			// hour, hours under a day, each cut down by integer division; for example 90,000 ms
			// gives "1m" and 7,200,000 ms gives "2h". A future date gives a negative interval and
			// falls into the seconds branch.
			long interval = System.currentTimeMillis() - date.getTime();
			String dateString;
			if (interval < 60000L) {
				// Seconds
				dateString = String.format(DEFAULT_LOCALE, "%ds", (interval / 1000L));
			} else if (interval < 3600000L) {
				// Minutes
				dateString = String.format(DEFAULT_LOCALE, "%dm", (interval / 60000L));
			} else if (interval < 86400000L) {
				// Hours
				dateString = String.format(DEFAULT_LOCALE, "%dh", (interval / 3600000L));
			} else {
				// Day and perhaps year
				String year = YEAR_FORMAT.format(date);
				dateString = DATE_FORMAT.format(date);
				// The two-digit year is added only when it differs from the current year, so older
				// items from this year show just the day and month.
				if (! year.equals(YEAR_FORMAT.format(new Date()))) {
					dateString += " " + year;
				}
			}
			holder.date.setText(dateString);
			
			// Caption
			holder.caption.setText(item.getCaption());
			
			return convertView;
		}
		
		/**
		 * Replaces the whole contents; null leaves the adapter empty, which the error path relies
		 * on.
		 */
		public void setData(List<InstagramItem> data) {
			clear();
			if (data != null) {
				addAll(data);
			}
		}

		/**
		 * Gives each item's date by position, for users of DateAdapterInterface.
		 */
		@Override
		public Date getDateForItem(int position) {
			return getItem(position).getDate();
		}
	}
	
	/**
	 * Reports that the child can scroll up only while the list is
	 * visible and not at its top, so pull-to-refresh works otherwise.
	 */
	public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
		public ListFragmentSwipeRefreshLayout(Context context) {
			super(context);
		}

		@Override
		public boolean canChildScrollUp() {
			// Checks the list found inside the wrapped view, not the wrapped view itself.
			View listView = getListView();
			// Make sure the list is visible.
			if (listView.getVisibility() != View.VISIBLE) {
				return false;
			}
			// A direction of -1 tests upward scrolling; true lets the gesture scroll the list
			// instead of starting a refresh.
			return listView.canScrollVertically(-1);
		}
	}
}
