/*
 * Shows a time-scheduled feed of TimeItem rows in one of two modes. Standalone, it builds a titled
 * list with an All/Favorites toggle and swipe-to-refresh. Inside a scroller, it creates no view
 * and hands its adapter to a ready listener. update() either queues the feature's Volley request
 * or reads favorites from FavoriteManager, and both paths end in onResponse, which refills the
 * adapter through setData. The adapter inserts day header rows and, on the first load, posts a
 * scroll toward the current item. _feedRequest is shared across the lifecycle: onStop cancels it
 * and onStart restarts it if it never delivered.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Acts as its own Volley success and error listener, swipe refresh listener and click listener for
 * the favorite and share buttons in each row.
 */
public class TimeFeedListFragment extends ListWithProgressFragment implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener, Response.Listener<List<TimeItem>>, Response.ErrorListener, ListFeatureInterface {

	/**
	 * Main-thread handler used only to post the delayed scroll to the current item after the first
	 * load.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());

	private TimeFeed _feature;
	private boolean _isInScroller;
	private ShareProvider _shareProvider;
	private VolleyProvider _volleyProvider;
	private FeatureSupportInterface _featureSupport;
	private ListFeatureInterface.OnListFeatureReadyListener _readyListener;
	private FavoriteManager _favoriteManager;
	private TimeFeedAdapter _adapter;
	private Button _allButton;
	private Button _favoritesButton;
	private SwipeRefreshLayout _swipeRefreshLayout;
	private Request<?> _feedRequest;
	/**
	 * False until setData has posted the scroll to the current item. Only features whose schedule
	 * display type is 2 start with it false, so other features never scroll automatically.
	 */
	private boolean _didShowNow;

	/**
	 * Both argument keys must match those read back in onAttach, which throws if the bundle or the
	 * feature is absent.
	 */
	public static TimeFeedListFragment newInstance(TimeFeed feature, boolean isInScroller) {
		TimeFeedListFragment fragment = new TimeFeedListFragment();

		Bundle args = new Bundle(2);
		args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
		args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
		fragment.setArguments(args);

		return fragment;
	}

	public TimeFeedListFragment() {
		super(R.layout.fragment_time_feed);
	}

	/**
	 * The adapter is built here rather than earlier because its constructor reads _feature, which
	 * onAttach sets. update(true) then starts the first load.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		_adapter = new TimeFeedAdapter();
		setListAdapter(_adapter);

		setEmptyText(RichTextUtils.stringWithColor(getString(R.string.no_items_to_display), _feature.getColors().getForeground()));

		update(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host context must implement all three interfaces; otherwise these casts throw
		// ClassCastException during attach.
		_shareProvider = (ShareProvider) context;
		_volleyProvider = (VolleyProvider) context;
		_featureSupport = (FeatureSupportInterface) context;

		Bundle args = getArguments();

		if (args != null) {
			_isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
			_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
			if (_feature == null) {
				throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
			}
			_favoriteManager = FavoriteManager.getInstance(context, _feature.getId(), true);
			// The scroll-to-now step in setData runs only while this flag is false.
			_didShowNow = _feature.getScheduleDisplayType() != 2;
		} else {
			throw new IllegalArgumentException("missing args");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_favorite:
				if (v.isSelected()) {
					_favoriteManager.removeFavorite((TimeItem) v.getTag());
					v.setSelected(false);

					// While the Favorites view is showing in standalone mode, an unfavorited item
					// is removed from the list at once. In the All view only the star state
					// changes.
					if (!_isInScroller && _favoritesButton.isSelected()) {
						_adapter.remove((TimeItem) v.getTag());
					}
				} else {
					_favoriteManager.addFavorite((TimeItem) v.getTag());
					v.setSelected(true);
				}
				break;

			case R.id.button_share:
				TimeItem item = (TimeItem) v.getTag();
				_shareProvider.shareItem(item);
				break;
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// In scroller mode there is no own view; the list is presented by whoever receives the
		// adapter from onResponse.
		if (_isInScroller) {
			return null;
		}

		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (v == null) {
			return null;
		}

		TextView title = v.findViewById(R.id.title);
		View buttonBar = v.findViewById(R.id.button_bar);
		_allButton = v.findViewById(R.id.button_all);
		// This layout has two favorites views. The one found by button_favorites is hidden below,
		// and the one found by favorites_button becomes the toggle.
		View favoritesButton2 = v.findViewById(R.id.button_favorites);
		Button favoritesButton = v.findViewById(R.id.favorites_button);

		FeatureColors colors = _feature.getColors();
		int foreground = colors.getForeground();
		int background = colors.getBackground();

		if (_feature.showTitle()) {
			title.setBackgroundColor(colors.getTitleBackground());
			title.setTextColor(colors.getTitleText());
			title.setText(_feature.getName());

			// For example, titleAlignStart() true gives START | BOTTOM, and false gives
			// CENTER_HORIZONTAL | BOTTOM.
			int alignment = (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL) | Gravity.BOTTOM;
			title.setGravity(alignment);
		} else {
			title.setVisibility(View.GONE);
		}

		// All starts selected, so the first update() goes to the network rather than to the stored
		// favorites.
		_allButton.setSelected(true);

		if (_feature.hasFavorite()) {
			// Both toggle buttons get the same state list and multiply tint, so they share one
			// look driven by the feature's colours.
			ColorStateList stateList = FeatureColors.createColorStateList(foreground, foreground, background, background);
			_allButton.setTextColor(stateList);
			_allButton.getBackground().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
			_allButton.setOnClickListener(view -> onShowAllClick());

			favoritesButton2.setVisibility(View.GONE);

			_favoritesButton = favoritesButton;
			_favoritesButton.setTextColor(stateList);
			_favoritesButton.getBackground().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
			_favoritesButton.setText(R.string.show_favorites);
			// Clicking the already-selected toggle does nothing. Otherwise the selection moves
			// here and update(true) loads the stored favorites synchronously, without a request.
			_favoritesButton.setOnClickListener(view -> {
				if (!view.isSelected()) {
					_favoritesButton.setSelected(true);
					_allButton.setSelected(false);
					update(true);
				}
			});
		} else {
			// _favoritesButton stays null here. update reaches it only when All is not selected,
			// and All can be deselected only by the favorites button configured above.
			buttonBar.setVisibility(View.GONE);
		}

		int imageType = _feature.getImageType();

		ListView list = v.findViewById(android.R.id.list);
		// With image type 2 the dividers are removed. Otherwise a foreground-coloured divider is
		// drawn, offset to the LEFT only when the feature shows images in the list.
		if (imageType == 2) {
			list.setDividerHeight(0);
		} else {
			FeatureColors.ImagePosition imagePosition;
			if (imageType == 0 || _feature.getImageTag() == null || !_feature.getImageTag().isInList) {
				imagePosition = FeatureColors.ImagePosition.NONE;
			} else {
				imagePosition = FeatureColors.ImagePosition.LEFT;
			}

			Resources resources = getResources();
			list.setDivider(FeatureColors.createDividerDrawable(resources, foreground, imagePosition));
			list.setDividerHeight(resources.getDimensionPixelSize(R.dimen.divider_height));
		}

		// The base view is wrapped in a swipe layout that is returned as the fragment's root.
		// Refreshing calls onRefresh on this fragment.
		_swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
		_swipeRefreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		_swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		_swipeRefreshLayout.setOnRefreshListener(this);
		_swipeRefreshLayout.setBackgroundColor(background);
		_swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(), colors.getButtonPressed(), foreground);
		return _swipeRefreshLayout;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		_feedRequest = null;

		if (error instanceof VolleyErrorWithCachedResponse) {
			VolleyErrorWithCachedResponse errorWithResponse = (VolleyErrorWithCachedResponse) error;
			try {
				// A cached body carried by the error is shown as if the request had succeeded.
				onResponse((List<TimeItem>) errorWithResponse.response);
				return;
			} catch (ClassCastException e) {
				Log.e("TimeFeedListFragment", "Cached data was not of the correct type: " + e.getMessage(), e);
				// The cause may be null, which is why the logging below checks for null.
				error = (VolleyError) errorWithResponse.getCause();
			}
		}

		if (error != null) {
			Log.e("TimeFeedListFragment", "Error loading feed: " + error.getMessage(), error);
		}

		onResponse(new ArrayList<>(0));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		TimeItem item = _adapter.getItem(position);
		if (item != null && !TextUtils.isEmpty(item.getLink())) {
			Feature.DetailDisplayType displayType = _feature.getContentDisplayType();

			RegistrationClient registrationClient = _featureSupport.getRegistrationClient();
			String link = item.getLink();
			if (registrationClient != null) {
				link = registrationClient.processWebLink(link);
			}

			// EXTERNAL opens the link in another app and shows an alert if none can handle it. Any
			// other display type shows the link in a WebLinkFragment coloured like the feature.
			if (displayType == Feature.DetailDisplayType.EXTERNAL) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					AlertDialogFragment fragment = AlertDialogFragment.newInstance(R.string.error_link_open_failed, false);
					fragment.show(getChildFragmentManager(), "alert");
				}
			} else {
				FeatureColors colors = _feature.getColors();
				_featureSupport.showFeatureContentFragment(this, _feature, displayType, WebLinkFragment.newInstance(
						link, colors.getBackground(), colors.getForeground()));
			}
		}
	}

	@Override
	public void onRefresh() {
		update(false);
	}

	public void onShowAllClick() {
		if (!_allButton.isSelected()) {
			_allButton.setSelected(true);
			_favoritesButton.setSelected(false);
			update(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Register for favorites changed notifications
		if (_feature.hasFavorite()) {
			LocalBroadcastManager.getInstance(requireContext()).registerReceiver(_favoritesChangedReceiver,
					new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
		}
		// A feed load cancelled in onStop before it finished is started again.
		if (_feedRequest != null && _feedRequest.isCanceled() && !_feedRequest.hasHadResponseDelivered()) {
			// Clearing the field first is required, because update() skips queuing while a request
			// that has not delivered is still held.
			_feedRequest = null;
			update(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cancelling stops Volley from delivering into a stopped fragment. onStart detects that
		// the response never arrived and reloads.
		if (_feedRequest != null) {
			_feedRequest.cancel();
		}

		LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_favoritesChangedReceiver);
	}

	@Override
	public void setOnListFeatureReadyListener(OnListFeatureReadyListener l) {
		_readyListener = l;
	}

	@Override
	public void onResponse(List<TimeItem> items) {
		if (_isInScroller) {
			Collections.sort(items, Collections.<TimeItem>reverseOrder());
		}

		_adapter.setData(items);

		if (!_isInScroller) {
			_swipeRefreshLayout.setRefreshing(false);
			// Pull-to-refresh is enabled only in the All view, since favorites are local and have
			// nothing to refresh.
			_swipeRefreshLayout.setEnabled(_allButton.isSelected());
			// The list fades in only when the fragment is resumed; otherwise it appears without
			// animation.
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
		} else if (_readyListener != null) {
			_readyListener.onListFeatureReady(this, _feature, _adapter);
		}
	}

	/**
	 * With showProgress in standalone mode, the list is hidden behind progress and swiping is
	 * disabled until onResponse re-enables it.
	 */
	private void update(boolean showProgress) {
		if (showProgress && !_isInScroller) {
			if (isResumed()) {
				setListShown(false);
			} else {
				setListShownNoAnimation(false);
			}
			_swipeRefreshLayout.setEnabled(false);
		}

		if (_isInScroller || _allButton.isSelected()) {
			// A request still in flight is reused rather than duplicated, so repeated refreshes
			// queue at most one request at a time.
			if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
				_feedRequest = _feature.getFeedRequest(this, this);
				_volleyProvider.getRequestQueue().add(_feedRequest);
			}
		} else if (_favoritesButton.isSelected()) {
			onResponse(_favoriteManager.getTimeFavorites());
		}
	}

	/**
	 * View holder cached in each row's tag. Colours, image scaling, button listeners and focus
	 * settings are applied once, when the row is first inflated, and reused on recycling.
	 */
	private static class Holder {
		NetworkImageView image;
		TextView title;
		TextView subtitle;
		TextView date;
		ColorableImageButton favoriteButton;
		ColorableImageButton shareButton;

		static Holder get(View row, TimeFeed feature, int width, View.OnClickListener clickListener) {
			Holder holder;

			if (row.getTag() instanceof Holder) {
				holder = (Holder) row.getTag();
			} else {
				holder = new Holder();

				holder.image = row.findViewById(R.id.list_item_image);
				holder.title = row.findViewById(R.id.list_item_title);
				holder.subtitle = row.findViewById(R.id.list_item_subtitle);
				holder.date = row.findViewById(R.id.list_item_date);
				holder.favoriteButton = row.findViewById(R.id.button_favorite);
				holder.shareButton = row.findViewById(R.id.button_share);

				FeatureColors colors = feature.getColors();

				int foreground = colors.getForeground();
				if (holder.title != null) {
					holder.title.setTextColor(foreground);
				}
				if (holder.subtitle != null) {
					holder.subtitle.setTextColor(foreground);
				}
				if (holder.date != null) {
					holder.date.setTextColor(foreground);
				}

				if (holder.image != null) {
					// The image width is forced only for non-square images, using the rect width
					// the adapter computed.
					holder.image.setScaleType(feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
					if (!feature.isImageSquare()) {
						ViewGroup.LayoutParams params = holder.image.getLayoutParams();
						params.width = width;
						holder.image.setLayoutParams(params);
					}
				}

				if (feature.hasFavorite()) {
					holder.favoriteButton.setColors(colors);
					holder.favoriteButton.setOnClickListener(clickListener);
				} else {
					holder.favoriteButton.setVisibility(View.INVISIBLE);
				}

				// The buttons are made non-focusable so a tap elsewhere on the row still reaches
				// onListItemClick.
				holder.favoriteButton.setFocusable(false);
				holder.favoriteButton.setFocusableInTouchMode(false);

				if (feature.hasShare()) {
					holder.shareButton.setColors(colors);
					holder.shareButton.setOnClickListener(clickListener);
				} else {
					holder.shareButton.setVisibility(View.INVISIBLE);
				}

				holder.shareButton.setFocusable(false);
				holder.shareButton.setFocusableInTouchMode(false);

				row.setTag(holder);
			}

			return holder;
		}
	}

	/**
	 * Holds the displayed rows, including duplicated entries that serve as day headers, and
	 * formats each row's date text from the feature's tags.
	 */
	private class TimeFeedAdapter extends ArrayAdapter<TimeItem> implements DateAdapterInterface {

		/**
		 * Adapter positions that are day header rows. Each header holds the same TimeItem as the
		 * row that follows it.
		 */
		private final TreeSet<Integer> _headers = new TreeSet<>();
		private final LayoutInflater _inflater;
		private final int _layoutResourceId;
		private final int _rectImageWidth;
		private final boolean _loadImages;
		private final String _defaultImageLink;
		private final SimpleDateFormat _dayFormat;
		private final SimpleDateFormat _startTimeFormat;
		private final SimpleDateFormat _stopTimeFormat;
		private final SimpleDateFormat _dayHeaderFormat;
		private final String _dateStringFormat;
		private final boolean _showDayHeaders;
		private final boolean _isTitleHtml;
		private final boolean _isSubtitleHtml;

		TimeFeedAdapter() {
			super(requireContext(), 0);

			_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Images are shown only when the image type is non-zero and the image tag is flagged
			// as in the list. Type 1 picks the rect row layout and any other type picks the square
			// one.
			if (_feature.getImageType() != 0
					&& _feature.getImageTag() != null
					&& _feature.getImageTag().isInList) {
				_layoutResourceId = (_feature.getImageType() == 1) ?
						R.layout.time_rect_image_row : R.layout.time_square_image_row;
				_loadImages = true;
				_rectImageWidth = getResources().getDimensionPixelSize(R.dimen.time_item_rect_width);
			} else {
				_layoutResourceId = R.layout.time_no_image_row;
				_loadImages = false;
				_rectImageWidth = 0;
			}

			_defaultImageLink = _feature.getDefaultImage();

			_startTimeFormat = new SimpleDateFormat(_feature.getStartTag().outputFormat, Locale.getDefault());

			// Day headers require both showDays() and a day tag, so _dayHeaderFormat is non-null
			// exactly when _showDayHeaders is true.
			_showDayHeaders = _feature.showDays() && _feature.getDayTag() != null;
			if (_showDayHeaders && _feature.getDayTag() != null) {
				_dayHeaderFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());
			} else {
				_dayHeaderFormat = null;
			}

			// With headers, or with no day tag, rows omit the day: they show "start–stop" through
			// item_time_with_stop when a stop tag exists, else start only. Otherwise the row is
			// prefixed with the day, with or without a stop time.
			if (_showDayHeaders || _feature.getDayTag() == null) {
				if (_feature.getStopTag() != null) {
					_dayFormat = null;
					_stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
					_dateStringFormat = getString(R.string.item_time_with_stop);
				} else {
					_dayFormat = null;
					_stopTimeFormat = null;
					_dateStringFormat = null;
				}
			} else if (_feature.getStopTag() != null) {
				_dayFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());
				_stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
				_dateStringFormat = getString(R.string.item_date_with_stop);
			} else {
				_dayFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());
				_stopTimeFormat = null;
				_dateStringFormat = getString(R.string.item_date_no_stop);
			}

			_isTitleHtml = _feature.getTitleTag().isHtml;
			_isSubtitleHtml = _feature.getSubtitleTag().isHtml;
		}

		@Override
		public Date getDateForItem(int position) {
			TimeItem item = getItem(position);
			if (item != null) {
				return item.getStartTime();
			}

			return new Date();
		}

		/**
		 * Rebuilds the adapter from scratch. Null data leaves it empty and skips the scroll step.
		 */
		void setData(List<TimeItem> data) {
			clear();
			_headers.clear();

			if (data != null) {
				Date lastDayEnd = null;
				Date now = new Date();
				int initialPosition = 0;

				if (_showDayHeaders) {
					int count = 0;
					String lastDayString = "";

					for (TimeItem item : data) {
						// Whenever the formatted day changes, the item is added once as a header
						// at position count and then again as a normal row.
						String dayString = _dayHeaderFormat.format(item.getStartTime());
						if (!lastDayString.equals(dayString)) {
							lastDayString = dayString;
							_headers.add(count);

							add(item);
							count++;
						}

						// initialPosition ends at the last item that has started or whose
						// predecessor has ended. For example, with A 9–10, B 10–11 and C 11–12 at
						// 10:30, A gives 0, B gives 1 and C is skipped, so B is chosen. With a gap
						// (A 9–10, C 11–12) at 10:30, C is chosen.
						if (now.before(item.getStartTime()) && (lastDayEnd == null || now.before(lastDayEnd))) {
							// Do nothing. Use last assigned value for initialPosition
						} else {
							initialPosition = count;
						}
						lastDayEnd = item.getStopTime();

						add(item);
						count++;
					}
				} else if (!_didShowNow) {
					int count = 0;
					for (TimeItem item : data) {
						if (now.before(item.getStartTime()) && (lastDayEnd == null || now.before(lastDayEnd))) {
							// Do nothing. Use last assigned value for initialPosition
						} else {
							initialPosition = count;
						}
						lastDayEnd = item.getStopTime();

						add(item);
						count++;
					}
				} else {
					// Reached only when _didShowNow is already true, so no position is needed.
					addAll(data);
				}

				// Runs at most once per fragment. The scroll is posted 10 ms later, after the
				// ListView has taken the new data.
				if (!_didShowNow) {
					_didShowNow = true;
					_handler.postDelayed(new SeekOrScrollRunnable(initialPosition, 1, TimeFeedListFragment.this), 10);
				}
			}
		}

		@Override
		public int getViewTypeCount() {
			return _showDayHeaders ? 2 : 1;
		}

		@Override
		public int getItemViewType(int position) {
			return _headers.contains(position) ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;

			if (_showDayHeaders && getItemViewType(position) == 1) {
				TextView header;
				if (convertView == null) {
					header = (TextView) _inflater.inflate(R.layout.time_day_header_row, parent, false);
					header.setTextColor(_feature.getColors().getForeground());
				} else {
					header = (TextView) convertView;
				}

				TimeItem item = getItem(position);
				if (item != null) {
					header.setText(_dayHeaderFormat.format(item.getStartTime()));
				}

				row = header;
			} else {
				if (convertView == null) {
					row = _inflater.inflate(_layoutResourceId, parent, false);
				} else {
					row = convertView;
				}

				TimeFeedListFragment.Holder holder = TimeFeedListFragment.Holder.get(row, _feature, _rectImageWidth, TimeFeedListFragment.this);

				TimeItem item = getItem(position);
				if (item != null) {
					if (_loadImages && holder.image != null) {
						// An item with an empty image link falls back to the feature's default
						// image.
						holder.image.setImageUrl(TextUtils.isEmpty(item.getImageLink()) ? _defaultImageLink : item.getImageLink(), _volleyProvider.getImageLoader());
					}

					if (holder.title != null) {
						holder.title.setText(_isTitleHtml ? Html.fromHtml(item.getTitle()) : item.getTitle());
					}

					if (holder.subtitle != null) {
						holder.subtitle.setText(_isSubtitleHtml ? Html.fromHtml(item.getSubtitle()) : item.getSubtitle());
					}

					if (holder.date != null) {
						Date tStart = item.getStartTime();
						if (_dayFormat != null) {
							if (_stopTimeFormat != null) {
								// The format string uses Locale.US, but each date part is already
								// formatted with the default locale by its SimpleDateFormat.
								holder.date.setText(String.format(Locale.US, _dateStringFormat,
										_dayFormat.format(tStart),
										_startTimeFormat.format(tStart),
										_stopTimeFormat.format(item.getStopTime())
								));
							} else {
								holder.date.setText(String.format(Locale.US, _dateStringFormat,
										_dayFormat.format(tStart),
										_startTimeFormat.format(tStart)
								));
							}
						} else if (_stopTimeFormat != null) {
							holder.date.setText(String.format(Locale.US, _dateStringFormat,
									_startTimeFormat.format(tStart),
									_stopTimeFormat.format(item.getStopTime())
							));
						} else {
							holder.date.setText(_startTimeFormat.format(tStart));
						}
					}

					// Hidden buttons are skipped. Visible ones are re-tagged on every bind because
					// recycled rows would otherwise keep a previous item.
					if (holder.favoriteButton.getVisibility() == View.VISIBLE) {
						holder.favoriteButton.setTag(item);
						holder.favoriteButton.setSelected(_favoriteManager.isFavorite(item));
					}

					if (holder.shareButton.getVisibility() == View.VISIBLE) {
						holder.shareButton.setTag(item);
					}
				}
			}

			return row;
		}
	}

	/**
	 * A favorites change only re-binds the visible rows, so their stars reflect FavoriteManager
	 * again. The list contents are not reloaded.
	 */
	private final BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (_adapter != null) {
				_adapter.notifyDataSetChanged();
			}
		}
	};

	// Special handling for SwipeRefreshLayout to allow it to work properly with a ListView
	private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
		public ListFragmentSwipeRefreshLayout(Context context) {
			super(context);
		}

		/**
		 * Override to only allow refresh when the list is visible and at the top.
		 */
		@Override
		public boolean canChildScrollUp() {
			// canScrollVertically(-1) is true while the list is scrolled down from its top, in
			// which case the pull scrolls the list instead of refreshing.
			View list = getListView();
			return list.getVisibility() == View.VISIBLE && list.canScrollVertically(-1);
		}
	}
}
