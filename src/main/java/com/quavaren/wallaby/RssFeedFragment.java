/*
 * Shows an RSS feed feature as a full-screen list, or, inside a scroller, loads it and hands its
 * ArrayAdapter to a ready listener. Volley results reach onResponse, which snapshots them into
 * _items and feeds FeedAdapter (ListView rows cached in Holder) and FeedListAdapter (RecyclerView
 * rows, with child feature fragments interleaved by repeating count). The shared childPositions
 * set maps RecyclerView positions back to feed item indexes. onAttach must run before onCreate,
 * whose adapters read the feature and sizes it sets. onStart and onStop restart or cancel the
 * pending request, and tab buttons swap in the full feed, favorites or downloads through
 * onResponse.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.ArraySet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.databinding.FeedTitleImageCenterBinding;
import com.quavaren.wallaby.databinding.FeedTitleImageEndBinding;
import com.quavaren.wallaby.databinding.FeedTitleImageStartBinding;
import com.quavaren.wallaby.databinding.FragmentRssFeedBinding;
import com.quavaren.wallaby.ext.TextViewKt;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The fragment is itself the click, Volley response, Volley error, swipe refresh, progress ring
 * click and list feature listener, so holders and requests are given this instance directly
 * instead of separate listener objects.
 */
public class RssFeedFragment extends Fragment implements View.OnClickListener,
        Response.Listener<List<FeedItem>>, Response.ErrorListener
        , SwipeRefreshLayout.OnRefreshListener,
        ProgressRingController.OnClickListener, ListFeatureInterface
{
    private static final String TAG = "RssFeedFragment";
    public static final int classInitFlag = 0;
    /**
     * The request this fragment last queued. It is null before the first load and after an error.
     * update only queues a new request when this is null or has already delivered a response, so
     * it never queues a second one while one is pending.
     */
    @Nullable
    public Request<?> _feedRequest;
    public RssFeed _feature;
    /**
     * Called from onResponse only in scroller mode, and then with _adapter after the new data is
     * in it.
     */
    @Nullable
    public ListFeatureInterface.OnListFeatureReadyListener _readyListener;
    public VolleyProvider _volleyProvider;
    public ShareProvider _shareProvider;
    public FeatureSupportInterface _featureSupport;
    public FragmentRssFeedBinding binding;
    public SwipeRefreshLayout _swipeRefreshLayout;
    /**
     * Whether the list container, rather than the progress container, is showing. setListShown
     * compares against it and returns early when nothing changes. It starts true, so the first
     * setListShown(false) from update takes effect.
     */
    public boolean _listShown = true;
    /**
     * Copy of the last list passed to onResponse, holding feed items only. onFeedItemClick indexes
     * into it, so its order must match what the adapters show.
     */
    public ArrayList<FeedItem> _items = new ArrayList<>(0);
    public FeedAdapter _adapter;
    public FeedListAdapter feedListAdapter;
    /**
     * Favorites are stored per feature id; onAttach fetches the store for this feature.
     */
    public FavoriteManager _favoriteManager;
    /**
     * Points at whichever bar button acts as the favorites tab. When favorites are off, it points
     * at a hidden button that is never selected. update, onClick and the favorites receiver all
     * read isSelected on it.
     */
    public Button _favoritesButton;
    public TextView _title;
    public NetworkImageView _titleImage;
    public boolean _isInScroller;
    /**
     * True only when the fragment sits in a scroller and the feature limit is negative. Rows then
     * show one item, hide the action buttons and open the whole feature on click.
     */
    public boolean _isSingleViewMode;
    public int _gradientMargin;
    public int _titleSize, _subtitleSize;
    /**
     * Row height in pixels, converted in onAttach from the feature's row height. A value of zero
     * or less makes each adapter fall back to the default height resource for its layout.
     */
    public int _rowHeight;

    /**
     * Create a new instance of RssFeedFragment, giving it
     * the given feature as its arguments.
     *
     * @param feature the feature
     */
    public static RssFeedFragment newInstance(RssFeed feature, boolean isInScroller)
    {
        RssFeedFragment f = new RssFeedFragment();

        // Supply arguments
        Bundle args = new Bundle(2);
        // onAttach reads both keys back under the same strings, so they must stay identical. A
        // missing feature makes onAttach throw, and a missing scroller flag reads as false.
        args.putParcelable("com.quavaren.wallaby.FEATURE",feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        f.setArguments(args);

        return f;
    }

    /**
     * RecyclerView adapter positions that hold child feature rows rather than feed items.
     * FeedListAdapter.setData replaces its contents when each new list is committed.
     * adapterToItemPosition and getItemViewType read it while the list is displayed.
     */
    public final ArraySet<Integer> childPositions = new ArraySet<>();
    /**
     * Child features to interleave between feed items. It stays empty unless onAttach fills it for
     * the full-screen, multi-item case, and then setData inserts no child rows.
     */
    public List<Feature> childFeatures = new ArrayList<>();

    /**
     * Converts a RecyclerView position to a feed item index by subtracting every child row at or
     * before it. With childPositions {3, 7}, position 5 gives 5 - 1 = 4 and position 8 gives 8 - 2
     * = 6. A child position maps to the same index as the item just before it: position 3 gives 2,
     * so callers check childPositions first. Each call streams over the whole set.
     */
    public final int adapterToItemPosition(int position) {
        return position - (int) childPositions.stream().filter(p -> p <= position).count();
    }

    /**
     * Does nothing until onCreate has built the RecyclerView adapter.
     */
    public final void notifyPositionChanged(int itemPosition) {
        if (feedListAdapter != null) {
            // skip past child feature rows to find the adapter position of the item
            int offset;
            // Tries shifts from 0 up to childPositions.size() and stops at the first position that
            // maps back to itemPosition. With childPositions {3, 7}, item 4 fails at shift 0
            // (position 4 maps to 3), matches at shift 1, and position 5 is notified. Item 6 fails
            // at shifts 0 and 1 (both map to 5); the loop ends with offset 2 and notifies position
            // 8, where item 6 sits.
            for (offset = 0; offset < childPositions.size() && adapterToItemPosition(itemPosition + offset) != itemPosition; offset++) {}
            feedListAdapter.notifyItemChanged(itemPosition + offset);
        }
    }

    /**
     * Wraps either a FeedItem or a child Feature shown between the items
     */
    public static class ItemWrapper {

        /**
         * Identity rules for ListAdapter's diff of consecutive submitted lists. Two feed items
         * match only when the old id is non-null and equals the new one. Two child rows match by
         * feature id. A feed item never matches a child row.
         */
        public static final DiffUtil.ItemCallback<ItemWrapper> DIFF_CALLBACK = new DiffUtil.ItemCallback<ItemWrapper>() {
            @Override
            public boolean areItemsTheSame(@NonNull ItemWrapper oldWrapper, @NonNull ItemWrapper newWrapper) {
                // A feed item whose id is null never matches anything, so on every submit the diff
                // treats it as removed and inserted again.
                if (oldWrapper.isItem && oldWrapper.item != null) {
                    if (newWrapper.isItem && newWrapper.item != null) {
                        return oldWrapper.item.getId() != null
                                && oldWrapper.item.getId().equals(newWrapper.item.getId());
                    }
                }

                if (!oldWrapper.isItem && oldWrapper.childFeature != null) {
                    if (!newWrapper.isItem && newWrapper.childFeature != null) {
                        return oldWrapper.childFeature.getId() == newWrapper.childFeature.getId();
                    }
                }


                // Mixed kinds, and wrappers whose payload is null, fall through to no match.
                return false;
            }

            @Override
            public boolean areContentsTheSame(@NonNull ItemWrapper oldWrapper, @NonNull ItemWrapper newWrapper) {

                // DiffUtil only asks about contents for pairs that areItemsTheSame accepted, so
                // both wrappers are already the same kind here. The payloads' equals decides
                // whether the row is rebound.
                if (oldWrapper.isItem && oldWrapper.item != null) {
                    return oldWrapper.item.equals(newWrapper.item);
                }

                if (!oldWrapper.isItem && oldWrapper.childFeature != null) {
                    return oldWrapper.childFeature.equals(newWrapper.childFeature);
                }

                return false;
            }
        };
        /**
         * Selects which payload the wrapper carries. Each constructor sets one payload and leaves
         * the other null.
         */
        public final boolean isItem;
        public final FeedItem item;
        public final Feature childFeature;

        public ItemWrapper(FeedItem item) {
            this.isItem = true;
            this.item = item;
            this.childFeature = null;
        }

        public ItemWrapper(Feature child) {
            this.isItem = false;
            this.item = null;
            this.childFeature = child;
        }

    }

    /**
     * ListView-style adapter. In scroller mode it is handed to the ready listener, and onResponse
     * fills it in every mode. Its layout and text settings are fixed at construction from
     * _feature, so it can only be built after onAttach.
     */
    public class FeedAdapter extends ArrayAdapter<FeedItem>
            implements DateAdapterInterface
    {
        public final int _rowHeight;
        public final boolean includeTitle, includeSubtitle, includeAuthor;
        public final boolean _isTitleHtml, _isSubtitleHtml, _isAuthorHtml;
        public final boolean _loadImages;
        public final int _layoutResourceId;
        public final String _defaultImageLink;
        public final SimpleDateFormat _dateFormat;
        public final LayoutInflater _inflater;

        public FeedAdapter()
        {
            // The resource passed is 0 because getView inflates its own layouts and never uses
            // ArrayAdapter's default row.
            super(requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are text-only unless the feature has a non-zero image type and its image tag is
            // shown in the list. For image rows, type 1 selects the small image row, type 3 the
            // alternating row and any other value the standard image row. A positive fragment
            // _rowHeight overrides the height resource of every layout.
            if ((_feature.getImageType() == 0)
                    || (_feature.getImageTag() == null)
                    || !_feature.getImageTag().isInList
                ) {
                _layoutResourceId = R.layout.feed_row_text;
                _loadImages = false;
                _rowHeight = RssFeedFragment.this._rowHeight > 0 ? RssFeedFragment.this._rowHeight : getResources().getDimensionPixelSize(R.dimen.rss_row_height_text);
            } else {
                _loadImages = true;
                switch(_feature.getImageType()) {
                    case 1:
                        _layoutResourceId = R.layout.feed_row_image_small;
                        _rowHeight = RssFeedFragment.this._rowHeight > 0 ? RssFeedFragment.this._rowHeight : getResources().getDimensionPixelSize(R.dimen.rss_row_height_image_small);
                        break;
                    case 3:
                        _layoutResourceId = R.layout.feed_row_image_alternate;
                        _rowHeight = RssFeedFragment.this._rowHeight > 0 ? RssFeedFragment.this._rowHeight : getResources().getDimensionPixelSize(R.dimen.rss_row_height_image);
                        break;
                    default:
                        _layoutResourceId = R.layout.feed_row_image;
                        _rowHeight = RssFeedFragment.this._rowHeight > 0 ? RssFeedFragment.this._rowHeight : getResources().getDimensionPixelSize(R.dimen.rss_row_height_image);
                        break;
                }
            }

            // getView substitutes this when an item's image link is null or empty.
            _defaultImageLink = _feature.getDefaultImage();

            // A formatter is created only when a date tag exists and is shown in the list. A null
            // formatter tells getView to leave the date text untouched.
            XmlTagSettings settings = _feature.getDateTag();
            if(settings != null && settings.isInList)
                _dateFormat = new SimpleDateFormat(settings.outputFormat, Locale.getDefault());
            else
                _dateFormat = null;

            // Each text part is included only when its tag exists and is marked for the list, and
            // isHtml decides whether the text is parsed as HTML. A missing tag turns both of its
            // flags off.
            settings = _feature.getTitleTag();
            if(settings != null) {
                _isTitleHtml = settings.isHtml;
                includeTitle = settings.isInList;
            } else {
                includeTitle = _isTitleHtml = false;
            }

            settings = _feature.getSubtitleTag();
            if(settings != null) {
                _isSubtitleHtml = settings.isHtml;
                includeSubtitle = settings.isInList;
            } else {
                includeSubtitle = _isSubtitleHtml = false;
            }

            settings = _feature.getAuthorTag();
            if(settings != null) {
                _isAuthorHtml = settings.isHtml;
                includeAuthor = settings.isInList;
            } else {
                includeAuthor = _isAuthorHtml = false;
            }
        }

        @Override
        public Date getDateForItem(int position)
        {
            // A position with no item yields the current time rather than null.
            FeedItem item = getItem(position);
            return (item != null) ? item.getDate() : new Date();
        }

        public int getItemViewType(int position)
        {
            // The alternating layout uses two view types by item parity, so a recycled view always
            // has its image on the matching side. Every other layout uses the single type 0.
            if(_layoutResourceId == R.layout.feed_row_image_alternate)
            {
                int itemPosition = adapterToItemPosition(position);
                return itemPosition % 2;
            } else
            {
                return 0;
            }
        }

        public int getViewTypeCount()
        {
            // Must agree with getItemViewType: two types only for the alternating layout,
            // otherwise one.
            return _layoutResourceId == R.layout.feed_row_image_alternate ? 2 : 1;
        }

        @Override
        public @NonNull
        View getView(int position, View convertView, ViewGroup parent)
        {
            // Only new rows are inflated and sized. A recycled convertView keeps its layout, its
            // height and the Holder in its tag.
            if(convertView == null)
            {
                // In the alternating layout, even positions get the start-image row and odd
                // positions the mirrored row.
                if(_layoutResourceId == R.layout.feed_row_image_alternate)
                    convertView = _inflater.inflate(position % 2 == 0 ? R.layout.feed_row_image_alternate : R.layout.feed_row_image_alternate_odd, parent, false);
                else
                    convertView = _inflater.inflate(_layoutResourceId, parent, false);

                // Forces the configured height onto the row. A row with no layout params gets full
                // width and that height.
                if (_rowHeight > 0)
                {
                    ViewGroup.LayoutParams params = convertView.getLayoutParams();
                    if (params == null)
                        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _rowHeight);
                    else
                        params.height = _rowHeight;
                    convertView.setLayoutParams(params);
                }
            }

            // Holder.get returns the holder already stored in the row's tag, so colours,
            // visibilities and image layout are applied once per inflated row. isDoubleStart and
            // the listeners are only used the first time.
            Holder holder = Holder.get(convertView, _feature, _gradientMargin, _isSingleViewMode, position % 2 == 0,
                    RssFeedFragment.this, RssFeedFragment.this);
            FeedItem item = getItem(position);
            if(item != null)
            {
                // The image falls back to the feature's default image when the item's link is null
                // or empty.
                if(_loadImages && (holder.image != null))
                    holder.image.setImageUrl(TextUtils.isEmpty(item.getImageLink()) ? _defaultImageLink : item.getImageLink(), _volleyProvider.getImageLoader());

                // Builds one multi-line text: the title at _titleSize, then subtitle and author at
                // _subtitleSize. Each later part gets a line break only when text already precedes
                // it. With no title, subtitle "A" and author "B": the subtitle is appended at 0
                // with no break, start moves to 1, and the author adds a break, giving "A\nB".
                SpannableStringBuilder content = new SpannableStringBuilder();
                String text = item.getTitle();
                if (includeTitle && text != null && !text.isEmpty()) {
                    content.append(_isTitleHtml ? HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT) : text);
                    content.setSpan(new AbsoluteSizeSpan(_titleSize), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                int start = content.length();

                text = item.getSubtitle();
                if (includeSubtitle && text != null && !text.isEmpty()) {
                    if (start > 0)
                        content.append('\n');

                    content.append(_isSubtitleHtml ? HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT) : text);
                    content.setSpan(new AbsoluteSizeSpan(_subtitleSize), start, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                start = content.length();

                text = item.getAuthor();
                if (includeAuthor && text != null && !text.isEmpty()) {
                    if (start > 0)
                        content.append('\n');
                    content.append(_isAuthorHtml ? HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT) : text);
                    content.setSpan(new AbsoluteSizeSpan(_subtitleSize), start, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.title.setText(content);
                if (_dateFormat != null)
                    holder.date.setText(item.getDateString(_dateFormat));

                // The favorite button carries the item in its tag so onClick knows which item to
                // add or remove. On every bind its selected state is reset from the favorites
                // store.
                View button = holder.favoriteButton;
                if(button.getVisibility() == View.VISIBLE)
                {
                    button.setTag(item);
                    button.setSelected(_favoriteManager.isFavorite(item));
                }

                // Download controls are tagged with the row position. onClick hands that tag to
                // onDownloadClick, and updateAdapterViewForDownload refreshes the row's download
                // state.
                if (holder.hasDownloads) {
                    holder.downloadButton.setTag(position);
                    holder.downloadProgressController.setTag(position);
                    updateAdapterViewForDownload(position, holder);
                }

                // The share button carries the item so onClick can pass it to the share provider.
                button = holder.shareButton;
                if(button.getVisibility() == View.VISIBLE)
                {
                    button.setTag(item);
                }
            }

            return convertView;
        }

        public void setData(@Nullable List<FeedItem> data)
        {
            Log.d(TAG, "setData: " + (data != null ? data.size() : "null"));
            // All rows are replaced. A null list leaves the adapter empty, and single view mode
            // keeps only the first item of a non-empty list.
            clear();
            if(data != null) {
                if (_isSingleViewMode) {
                    if (!data.isEmpty()) {
                        add(data.get(0));
                    }
                } else {
                    addAll(data);
                }
            }
        }
    }

    /**
     * RecyclerView counterpart of Holder for FeedListAdapter item rows. It resolves the same view
     * ids and applies the same feature styling once, when onCreateViewHolder creates it.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final NetworkImageView image;
        public final TextView title;
        public final TextView date;
        public final ColorableImageButton favoriteButton;
        public final ColorableImageButton downloadButton;
        public final ColorableImageButton shareButton;
        public final ProgressRingController downloadProgressController;
        public final View downloadProgressContainer;
        public final boolean hasDownloads;

        public ItemViewHolder(@NonNull View itemView, RssFeed feature, int gradientMargin, boolean isSingleViewMode, boolean isDoubleStart,
                              RssFeedFragment clickListener, RssFeedFragment progressClickListener) {
            super(itemView);

            itemView.setOnClickListener(new FragmentClickListener(3, this));

            FeatureColors featureColors = feature.getColors();
            int backgroundColor = featureColors.getBackground();
            int foregroundColor = featureColors.getForeground();

            image = itemView.findViewById(R.id.feed_image);

            ImageView overlay = itemView.findViewById(R.id.feed_image_overlay);
            title = itemView.findViewById(R.id.feed_content);
            date = itemView.findViewById(R.id.feed_date);
            favoriteButton = itemView.findViewById(R.id.feed_favorite);
            downloadButton = itemView.findViewById(R.id.feed_download);
            shareButton = itemView.findViewById(R.id.feed_share);
            downloadProgressContainer = itemView.findViewById(R.id.feed_download_progress_container);
            TextView singleViewTitle = (TextView) itemView.findViewById(R.id.feed_single_view_title);


            // A gradient overlay is pushed down by gradientMargin. Whatever drawable the overlay
            // then has is tinted by multiplying with the background colour. Layouts with an
            // overlay view need a drawable on it, because the tint is applied without a null
            // check.
            if (overlay != null) {
                if (feature.isOverlayGradient()) {
                    overlay.setImageResource(R.drawable.gradient_overlay);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();
                    params.topMargin = gradientMargin;
                    overlay.setLayoutParams(params);
                }

                overlay.getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
            }

            // In single view mode the single-view title shows the feature name on a tinted
            // background. Otherwise the title is removed from layout. Every row layout needs this
            // view, since it is used unconditionally.
            if (isSingleViewMode) {
                Drawable drawable = singleViewTitle.getBackground();
                if (drawable != null) {
                    drawable.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
                }
                singleViewTitle.setTextColor(foregroundColor);
                singleViewTitle.setText(feature.getName());
            } else {
                singleViewTitle.setVisibility(View.GONE);
            }

            // The content text is shown if any of title, subtitle or author is in the list. The
            // chained assignments reuse settings, so each later tag is read only when the earlier
            // ones did not qualify.
            XmlTagSettings settings = feature.getTitleTag();
            if (settings != null && settings.isInList ||
                    (settings = feature.getSubtitleTag()) != null && settings.isInList ||
                    (settings = feature.getAuthorTag()) != null && settings.isInList) {

                title.setVisibility(View.VISIBLE);
                title.setTextColor(foregroundColor);
                TextViewKt.noPartialLines(title);
            } else {
                title.setVisibility(View.GONE);
            }

            // A hidden date is set INVISIBLE rather than GONE, so it keeps its space in the row.
            if ((settings = feature.getDateTag()) != null && settings.isInList)
                date.setTextColor(foregroundColor);
            else
                date.setVisibility(View.INVISIBLE);

            // Scale fill crops the image to the view; otherwise the image is fitted inside it.
            if (image != null) {
                image.setScaleType(feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

                ConstraintLayout.LayoutParams params;
                // Small images (type 1) get a 1.25:1 width-to-height ratio unless the feature
                // wants square images. When padded, they get vertical padding as the bottom margin
                // and the gone-top margin, plus a start margin.
                if (feature.getImageType() == 1) {
                    params = (ConstraintLayout.LayoutParams) image.getLayoutParams();
                    if (!feature.isImageSquare())
                        params.dimensionRatio = "1.25:1";
                    if (feature.isImagePadded()) {
                        params.goneTopMargin = params.bottomMargin = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rss_image_padding_vertical);
                        params.setMarginStart(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rss_image_padding_horizontal));
                    }
                    image.setLayoutParams(params);
                } else if (feature.getImageType() == 3) {
                    // Padded alternating images (type 3) put the horizontal padding on the start
                    // side for the even layout and on the end side for the odd layout, following
                    // isDoubleStart.
                    params = (ConstraintLayout.LayoutParams) image.getLayoutParams();
                    if (feature.isImagePadded()) {
                        params.goneTopMargin = params.bottomMargin = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rss_image_padding_vertical);
                        if (isDoubleStart)
                            params.setMarginStart(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rss_image_padding_horizontal));
                        else
                            params.setMarginEnd(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.rss_image_padding_horizontal));
                    }
                    image.setLayoutParams(params);
                }
            }

            // Favorite, download and share buttons are hidden in single view mode or when the
            // feature lacks them. Visible buttons take the feature colours and report clicks to
            // the fragment.
            if (!isSingleViewMode && feature.hasFavorite()) {
                favoriteButton.setColors(featureColors);
                favoriteButton.setOnClickListener(clickListener);
            } else {
                favoriteButton.setVisibility(View.GONE);
            }
            favoriteButton.setFocusable(false);
            favoriteButton.setFocusableInTouchMode(false);

            // A progress ring is created only when downloads are enabled, with progress out of
            // 100. Otherwise downloadProgressController stays null, and binding code checks
            // hasDownloads before touching it.
            if (!isSingleViewMode && feature.hasDownload()) {
                hasDownloads = true;
                downloadButton.setColors(featureColors);
                downloadButton.setOnClickListener(clickListener);
                downloadProgressController = new ProgressRingController(downloadProgressContainer,
                        R.id.feed_download_progress, R.id.feed_download_cancel, true);
                downloadProgressController.setMax(100);
                downloadProgressController.setTextColor(foregroundColor);
                downloadProgressController.setProgressColors(featureColors.getButtonNormal(), featureColors.getButtonDisabled());
                downloadProgressController.setOnClickListener(progressClickListener);
            } else {
                hasDownloads = false;
                downloadButton.setVisibility(View.GONE);
                downloadProgressController = null;
            }
            downloadButton.setFocusable(false);
            downloadButton.setFocusableInTouchMode(false);

            if (!isSingleViewMode && feature.hasShare()) {
                shareButton.setColors(featureColors);
                shareButton.setOnClickListener(clickListener);
            } else {
                shareButton.setVisibility(View.GONE);
            }
            shareButton.setFocusable(false);
            shareButton.setFocusableInTouchMode(false);
        }

        /**
         * Reads the adapter position at click time, since this holder may be rebound to another
         * row. The position is mapped to an index in the feed item list, skipping child rows.
         */
        public final void onItemClick() {
            onFeedItemClick(adapterToItemPosition(getBindingAdapterPosition()));
        }
    }

    /**
     * RecyclerView adapter for the full-screen list. It holds ItemWrapper rows so child feature
     * fragments can sit between feed items, and it is attached to the list in onViewCreated.
     */
    public class FeedListAdapter extends ListAdapter<RssFeedFragment.ItemWrapper, RecyclerView.ViewHolder> {

        public final int _rowHeight;
        public final boolean includeTitle, includeSubtitle, includeAuthor;
        public final boolean _isTitleHtml, _isSubtitleHtml, _isAuthorHtml;
        public final boolean _loadImages;
        public final int _layoutResourceId;
        public final String _defaultImageLink;
        public final SimpleDateFormat _dateFormat;
        public final LayoutInflater layoutInflater;

        public FeedListAdapter() {
            super(ItemWrapper.DIFF_CALLBACK);
            layoutInflater = getLayoutInflater();
            // Uses the same layout, row height and text-setting rules as FeedAdapter's
            // constructor; both render the same feed from the same feature.
            if ((_feature.getImageType() == 0)
                    || (_feature.getImageTag() == null)
                    || !_feature.getImageTag().isInList
            ) {
                _layoutResourceId = R.layout.feed_row_text;
                _loadImages = false;
                _rowHeight = RssFeedFragment.this._rowHeight > 0 ? RssFeedFragment.this._rowHeight : getResources().getDimensionPixelSize(R.dimen.rss_row_height_text);
            } else {
                _loadImages = true;
                switch(_feature.getImageType()) {
                    case 1:
                        _layoutResourceId = R.layout.feed_row_image_small;
                        _rowHeight = RssFeedFragment.this._rowHeight > 0 ? RssFeedFragment.this._rowHeight : getResources().getDimensionPixelSize(R.dimen.rss_row_height_image_small);
                        break;
                    case 3:
                        _layoutResourceId = R.layout.feed_row_image_alternate;
                        _rowHeight = RssFeedFragment.this._rowHeight > 0 ? RssFeedFragment.this._rowHeight : getResources().getDimensionPixelSize(R.dimen.rss_row_height_image);
                        break;
                    default:
                        _layoutResourceId = R.layout.feed_row_image;
                        _rowHeight = RssFeedFragment.this._rowHeight > 0 ? RssFeedFragment.this._rowHeight : getResources().getDimensionPixelSize(R.dimen.rss_row_height_image);
                        break;
                }
            }

            _defaultImageLink = _feature.getDefaultImage();

            XmlTagSettings settings = _feature.getDateTag();
            if(settings != null && settings.isInList)
                _dateFormat = new SimpleDateFormat(settings.outputFormat, Locale.getDefault());
            else
                _dateFormat = null;

            settings = _feature.getTitleTag();
            if(settings != null) {
                _isTitleHtml = settings.isHtml;
                includeTitle = settings.isInList;
            } else {
                includeTitle = _isTitleHtml = false;
            }

            settings = _feature.getSubtitleTag();
            if(settings != null) {
                _isSubtitleHtml = settings.isHtml;
                includeSubtitle = settings.isInList;
            } else {
                includeSubtitle = _isSubtitleHtml = false;
            }

            settings = _feature.getAuthorTag();
            if(settings != null) {
                _isAuthorHtml = settings.isHtml;
                includeAuthor = settings.isInList;
            } else {
                includeAuthor = _isAuthorHtml = false;
            }
        }

        /**
         * View types are layout resource ids, with 0 reserved for child rows, and
         * onCreateViewHolder inflates the type directly. Android resource ids are never 0, so the
         * two kinds cannot collide.
         */
        @Override
        public int getItemViewType(int position)
        {
            RssFeedFragment parent = RssFeedFragment.this;

            if (parent.childPositions.contains(position)) {
                return 0;
            }

            if(_layoutResourceId == R.layout.feed_row_image_alternate)
            {
                // Parity comes from the item index, not the adapter position, so child rows do not
                // break the alternation. With a child at 3, adapter position 4 is item 3 and gets
                // the odd layout.
                int itemPosition = parent.adapterToItemPosition(position);
                return (itemPosition % 2 == 0) ? R.layout.feed_row_image_alternate : R.layout.feed_row_image_alternate_odd;
            } else
            {
                return _layoutResourceId;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RssFeedFragment parent = RssFeedFragment.this;
            ItemWrapper item = getCurrentList().get(position);

            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;

                // Download tags and callbacks use the item index, which lines up with _items and
                // onFeedItemClick rather than with adapter positions.
                int itemPosition = parent.adapterToItemPosition(position);

                FeedItem feedItem = item.item;
                if(_loadImages && (itemHolder.image != null))
                    itemHolder.image.setImageUrl(TextUtils.isEmpty(feedItem.getImageLink()) ? _defaultImageLink : feedItem.getImageLink(), parent._volleyProvider.getImageLoader());

                // Text is assembled as in FeedAdapter.getView, with sizes taken from the
                // fragment's _titleSize and _subtitleSize.
                SpannableStringBuilder content = new SpannableStringBuilder();
                String text = feedItem.getTitle();
                if (includeTitle && text != null && !text.isEmpty()) {
                    content.append(_isTitleHtml ? HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT) : text);
                    content.setSpan(new AbsoluteSizeSpan(parent._titleSize), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                int start = content.length();

                text = feedItem.getSubtitle();
                if (includeSubtitle && text != null && !text.isEmpty()) {
                    if (start > 0)
                        content.append('\n');

                    content.append(_isSubtitleHtml ? HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT) : text);
                    content.setSpan(new AbsoluteSizeSpan(parent._subtitleSize), start, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                start = content.length();

                text = feedItem.getAuthor();
                if (includeAuthor && text != null && !text.isEmpty()) {
                    if (start > 0)
                        content.append('\n');
                    content.append(_isAuthorHtml ? HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT) : text);
                    content.setSpan(new AbsoluteSizeSpan(parent._subtitleSize), start, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                itemHolder.title.setText(content);
                if (_dateFormat != null)
                    itemHolder.date.setText(feedItem.getDateString(_dateFormat));

                View button = itemHolder.favoriteButton;
                if(button.getVisibility() == View.VISIBLE)
                {
                    button.setTag(item.item);
                    button.setSelected(parent._favoriteManager.isFavorite(feedItem));
                }

                if (itemHolder.hasDownloads) {
                    itemHolder.downloadButton.setTag(itemPosition);
                    itemHolder.downloadProgressController.setTag(itemPosition);
                    parent.updateAdapterViewForDownload(itemPosition, itemHolder);
                }

                button = itemHolder.shareButton;
                if(button.getVisibility() == View.VISIBLE)
                {
                    button.setTag(feedItem);
                }
            } else if (holder instanceof ChildViewHolder) {
                // Each bind removes any fragment already in the container and adds a fresh one
                // from the child feature, so a recycled container never keeps the previous child.
                FragmentContainerView fragmentContainerView = ((ChildViewHolder)holder).fragmentContainerView;
                Fragment currentFragment = fragmentContainerView.getFragment();
                Feature child = item.childFeature;

                FragmentManager fragmentManager = parent.getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Lets the fragment manager treat the remove and add as one change.
                transaction.setReorderingAllowed(true);
                if (currentFragment != null) {
                    transaction.remove(currentFragment);
                }
                Fragment fragment = child.fragmentForContainer(requireContext(), parent._featureSupport, true);
                transaction.add(fragmentContainerView, fragment, null);
                // commit is asynchronous, so the new child fragment appears when the fragment
                // manager runs the transaction, not during this bind.
                transaction.commit();
            }
        }

        @Override
        public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RssFeedFragment frag = RssFeedFragment.this;
            // Child rows get a FragmentContainerView with a newly generated id, because fragment
            // transactions target containers by id and each holder needs its own.
            if (viewType == 0) {
                int viewId = View.generateViewId();
                Log.d(TAG, "create child feature holder " + viewId);

                Context context = frag.requireContext();
                FragmentContainerView container = new FragmentContainerView(context);
                container.setId(viewId);
                container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                return new ChildViewHolder(container);
            }
            // For item rows the view type is the layout id to inflate.
            View view = layoutInflater.inflate(viewType, parent, false);
            if (_rowHeight > 0)
            {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params == null)
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _rowHeight);
                else
                    params.height = _rowHeight;
                view.setLayoutParams(params);
            }

            // isDoubleStart is true only for the even alternating layout, whose image padding goes
            // on the start side.
            return new ItemViewHolder(view, _feature, _gradientMargin, _isSingleViewMode, viewType == R.layout.feed_row_image_alternate,
                    frag, frag);
        }

        /**
         * Runs after each list commit. binding is null in scroller mode, where onCreateView
         * returns early, and after onDestroyView; the empty view is only toggled while the
         * full-screen view exists.
         */
        @Override
        public void onCurrentListChanged(@NonNull List<ItemWrapper> previousList, @NonNull List<ItemWrapper> currentList) {
            RssFeedFragment frag = RssFeedFragment.this;
            if (frag.binding == null) {
                return;
            }

            if (currentList.isEmpty()) {
                frag.binding.empty.setVisibility(View.VISIBLE);
            } else {
                frag.binding.empty.setVisibility(View.GONE);
            }

        }

        public void setData(@Nullable List<FeedItem> data)
        {
            Log.d(TAG, "setData: " + (data != null ? data.size() : "null"));
            RssFeedFragment frag = RssFeedFragment.this;

            // childPositions is rebuilt on every call, and getItemViewType and
            // adapterToItemPosition read it at once. The new positions are collected here and
            // copied in only when the new list is committed, so it always matches the shown list.
            ArraySet<Integer> newChildPositions = new ArraySet<>();

            List<ItemWrapper> submitted = new ArrayList<>();

            if(data != null) {
                if (frag._isSingleViewMode) {
                    if (!data.isEmpty()) {
                        submitted.add(new ItemWrapper(data.get(0)));
                    }
                } else {
                    int adapterPosition = 0;
                    // Before each item after the first, every child feature whose repeating count
                    // divides the item index is inserted, in childFeatures order. A repeating-once
                    // feature is inserted only where the index equals its count. With count 3 and
                    // 7 items, children land at adapter positions 3 and 7, and items 3 to 6 sit at
                    // 4, 5, 6 and 8. Counts must be positive because they are used as a divisor.
                    for(int i = 0; i < data.size(); i++) {
                        if (i > 0) {
                            for (Feature feature : frag.childFeatures) {
                                int repeatingCount = feature.getRepeatingCount();
                                if (i % repeatingCount != 0 || (feature.isRepeatingOnce() && i != repeatingCount)) {
                                    continue;
                                }

                                submitted.add(new ItemWrapper(feature));
                                newChildPositions.add(adapterPosition);
                                adapterPosition += 1;
                            }
                        }

                        submitted.add(new ItemWrapper(data.get(i)));
                        adapterPosition += 1;
                    }
                }
            }

            // childPositions is swapped in and onListUpdated is called only in the commit
            // callback, once the new list is the current one.
            submitList(submitted, () -> {
                frag.childPositions.clear();
                frag.childPositions.addAll(newChildPositions);
                frag.onListUpdated();
            });
        }
    }

    /**
     * Holds the container that a child feature's fragment is placed in.
     */
    public static class ChildViewHolder extends RecyclerView.ViewHolder {
        public final FragmentContainerView fragmentContainerView;
        public ChildViewHolder(@NonNull FragmentContainerView fragmentContainerView) {
            super(fragmentContainerView);
            this.fragmentContainerView = fragmentContainerView;
        }
    }

    /**
     * View holder for FeedAdapter rows, stored in the row's tag so Holder.get finds it on reuse.
     * Its constructor applies the feature styling once per inflated row.
     */
    public static class Holder
    {
        public final NetworkImageView image;
        public final TextView title;
        public final TextView date;
        public final ColorableImageButton favoriteButton;
        public final ColorableImageButton downloadButton;
        public final ColorableImageButton shareButton;
        public final ProgressRingController downloadProgressController;
        public final View downloadProgressContainer;
        public final boolean hasDownloads;

        public Holder(View view, RssFeed feature, int gradientMargin, boolean isSingleViewMode, boolean isDoubleStart,
                      View.OnClickListener clickListener, @Nullable ProgressRingController.OnClickListener progressClickListener)
        {
            FeatureColors featureColors = feature.getColors();

            int backgroundColor = featureColors.getBackground();
            int foregroundColor = featureColors.getForeground();

            image = view.findViewById(R.id.feed_image);
            ImageView overlay = view.findViewById(R.id.feed_image_overlay);
            title = view.findViewById(R.id.feed_content);
            date = view.findViewById(R.id.feed_date);
            favoriteButton = view.findViewById(R.id.feed_favorite);
            downloadButton = view.findViewById(R.id.feed_download);
            shareButton = view.findViewById(R.id.feed_share);
            downloadProgressContainer = view.findViewById(R.id.feed_download_progress_container);
            TextView singleViewTitle = view.findViewById(R.id.feed_single_view_title);


            // This styling matches ItemViewHolder's constructor step for step; changing only one
            // makes the ListView and RecyclerView rows render differently.
            if (overlay != null) {
                if (feature.isOverlayGradient()) {
                    overlay.setImageResource(R.drawable.gradient_overlay);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();
                    params.topMargin = gradientMargin;
                    overlay.setLayoutParams(params);
                }

                overlay.getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
            }

            if (isSingleViewMode) {
                Drawable drawable = singleViewTitle.getBackground();
                if (drawable != null) {
                    drawable.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
                }
                singleViewTitle.setTextColor(foregroundColor);
                singleViewTitle.setText(feature.getName());
            } else {
                singleViewTitle.setVisibility(View.GONE);
            }

            XmlTagSettings settings = feature.getTitleTag();
            if (settings != null && settings.isInList ||
                    (settings = feature.getSubtitleTag()) != null && settings.isInList ||
                    (settings = feature.getAuthorTag()) != null && settings.isInList) {

                title.setVisibility(View.VISIBLE);
                title.setTextColor(foregroundColor);
                TextViewKt.noPartialLines(title);
            } else {
                title.setVisibility(View.GONE);
            }

            if ((settings = feature.getDateTag()) != null && settings.isInList)
                date.setTextColor(foregroundColor);
            else
                date.setVisibility(View.INVISIBLE);

            if (image != null) {
                image.setScaleType(feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

                ConstraintLayout.LayoutParams params;
                if (feature.getImageType() == 1) {
                    params = (ConstraintLayout.LayoutParams) image.getLayoutParams();
                    if (!feature.isImageSquare())
                        params.dimensionRatio = "1.25:1";
                    if (feature.isImagePadded()) {
                        params.goneTopMargin = params.bottomMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen.rss_image_padding_vertical);
                        params.setMarginStart(view.getContext().getResources().getDimensionPixelSize(R.dimen.rss_image_padding_horizontal));
                    }
                    image.setLayoutParams(params);
                } else if (feature.getImageType() == 3) {
                    params = (ConstraintLayout.LayoutParams) image.getLayoutParams();
                    if (feature.isImagePadded()) {
                        params.goneTopMargin = params.bottomMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen.rss_image_padding_vertical);
                        if (isDoubleStart)
                            params.setMarginStart(view.getContext().getResources().getDimensionPixelSize(R.dimen.rss_image_padding_horizontal));
                        else
                            params.setMarginEnd(view.getContext().getResources().getDimensionPixelSize(R.dimen.rss_image_padding_horizontal));
                    }
                    image.setLayoutParams(params);
                }
            }

            if (!isSingleViewMode && feature.hasFavorite()) {
                favoriteButton.setColors(featureColors);
                favoriteButton.setOnClickListener(clickListener);
            } else {
                favoriteButton.setVisibility(View.GONE);
            }
            // In a ListView, a focusable child inside a row keeps the row from receiving item
            // clicks, so the action buttons are made non-focusable.
            favoriteButton.setFocusable(false);
            favoriteButton.setFocusableInTouchMode(false);

            if (!isSingleViewMode && feature.hasDownload()) {
                hasDownloads = true;
                downloadButton.setColors(featureColors);
                downloadButton.setOnClickListener(clickListener);
                downloadProgressController = new ProgressRingController(downloadProgressContainer,
                        R.id.feed_download_progress, R.id.feed_download_cancel, true);
                downloadProgressController.setMax(100);
                downloadProgressController.setTextColor(foregroundColor);
                downloadProgressController.setProgressColors(featureColors.getButtonNormal(), featureColors.getButtonDisabled());
                downloadProgressController.setOnClickListener(progressClickListener);
            } else {
                hasDownloads = false;
                downloadButton.setVisibility(View.GONE);
                downloadProgressController = null;
            }
            downloadButton.setFocusable(false);
            downloadButton.setFocusableInTouchMode(false);

            if (!isSingleViewMode && feature.hasShare()) {
                shareButton.setColors(featureColors);
                shareButton.setOnClickListener(clickListener);
            } else {
                shareButton.setVisibility(View.GONE);
            }
            shareButton.setFocusable(false);
            shareButton.setFocusableInTouchMode(false);

            // Stored in the view's tag so get returns this holder when the row is recycled.
            view.setTag(this);
        }

        public static Holder get(View view, RssFeed feature, int gradientMargin, boolean isSingleViewMode, boolean isDoubleStart,
                          View.OnClickListener clickListener, @Nullable ProgressRingController.OnClickListener progressClickListener)
        {
            // Any other tag, including none, builds a new holder, which attaches itself to the
            // view.
            if (view.getTag() instanceof Holder) {
                return (Holder) view.getTag();
            } else {
                return new Holder(view, feature, gradientMargin, isSingleViewMode, isDoubleStart, clickListener, progressClickListener);
            }
        }
    }

    @CallSuper
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        try
        {
            // The host must implement all three interfaces. A mismatch is rethrown with a message
            // that names them.
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _featureSupport = (FeatureSupportInterface) context;
        } catch(ClassCastException e)
        {
            throw new ClassCastException(context + " must implement " + ShareProvider.class.getSimpleName()
                    + ", " + VolleyProvider.class.getSimpleName() + ", and " + FeatureSupportInterface.class.getSimpleName());
        }

        // Both arguments come from newInstance; without the bundle or the feature, the fragment
        // cannot be set up and throws here.
        Bundle args = getArguments();
        if(args == null)
            throw new IllegalArgumentException("missing args");

        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");

        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if(_feature == null)
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");

        _favoriteManager = FavoriteManager.getInstance(context, _feature.getId());
        // Single view mode needs both a scroller host and a negative limit. With limit -5 in a
        // scroller, one row is shown while update still requests 5 items through Math.abs.
        _isSingleViewMode = _isInScroller && _feature.getLimit() < 0;

        Resources res = getResources();

        _gradientMargin = res.getDimensionPixelSize(R.dimen.rss_overlay_margin);
        _titleSize = res.getDimensionPixelSize(R.dimen.rss_title_text_size);
        _subtitleSize = res.getDimensionPixelSize(R.dimen.rss_subtitle_text_size);

        // Converts the row height to pixels, rounding half up: 75 at density 1.5 gives 112.5 +
        // 0.5, truncated to 113. A row height of 0 gives 0, which leaves the adapters on their
        // default heights.
        _rowHeight = (int) (_feature.getRowHeight() * getResources().getDisplayMetrics().density + 0.5);

        // Child features are only interleaved in the full-screen list, and only the
        // INLINE_REPEATING ones are kept.
        if (!_isInScroller && !_isSingleViewMode) {
            childFeatures = _featureSupport.getFeaturesWithParent(_feature.getId()).stream()
                    .filter(new RssFeedPredicate(0)).collect(Collectors.toList());
        }

        Log.d(TAG, "onAttach: isInScroller " + _isInScroller + ", isSingleViewMode " + _isSingleViewMode
                + ", childFeatures " + childFeatures.size());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both adapters are built here because their constructors read _feature, _rowHeight and
        // the other values set in onAttach. createAdapter is an overridable hook for supplying the
        // FeedAdapter.
        _adapter = createAdapter();
        feedListAdapter = new FeedListAdapter();
    }

    public FeedAdapter createAdapter()
    {
        return new FeedAdapter();
    }

    /**
     * Returns a new empty list on each call. The downloads tab passes it through onResponse, which
     * clears both adapters.
     */
    public ArrayList<FeedItem> getDownloads() {
        return new ArrayList<>(0);
    }

    public void onFeedItemClick(int position) {
        // In single view mode a click opens the whole feature rather than one item.
        if (_isSingleViewMode) {
            _feature.onSelected(getActivity(), _featureSupport);
        } else {
            // Clicks arrive with an index into _items, which holds feed items only. RecyclerView
            // positions, which count child rows, are mapped to that index before they get here.
            FeedItem item = _items.get(position);
            // position must be within _items; get throws on an out-of-range index before this null
            // check runs.
            if(item == null)
                return;

            Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
            RegistrationClient client = _featureSupport.getRegistrationClient();
            String url = item.getLink();
            // When a registration client is present, it rewrites the link before any of the
            // display paths below use it.
            if(client != null)
                url = client.processWebLink(url);

            // External display hands the link to another app through ACTION_VIEW. If no app can
            // handle it, an alert is shown instead of letting the exception escape.
            if(displayType == Feature.DetailDisplayType.EXTERNAL)
            {
                // OPEN EXTERNAL
                if(getContext() != null)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try
                    {
                        startActivity(intent);
                    } catch(ActivityNotFoundException e)
                    {
                        AlertDialogFragment.newInstance(R.string.alert_no_app_for_link, false).show(getChildFragmentManager(), "alert");
                    }
                }
            } else
            {
                // When the content tag marks the body as shown in content, the container fragment
                // opens at this position with the current favorites-tab state. Otherwise the link
                // opens in a WebLinkFragment coloured like the feature.
                XmlTagSettings settings = _feature.getContentTag();
                if(settings != null && settings.isInContent)
                {
                    // OPEN FULL STORY
                    _featureSupport.showFeatureContentFragment(this,
                            _feature,
                            displayType,
                            RssFeedContainerFragment.newInstance(_feature, position, _favoritesButton != null && _favoritesButton.isSelected())
                    );
                } else
                {
                    // OPEN WEB LINK
                    _featureSupport.showFeatureContentFragment(this,
                            _feature,
                            displayType,
                            WebLinkFragment.newInstance(url, _feature.getBackgroundColor(), _feature.getForegroundColor())
                    );
                }
            }
        }
    }

    @CallSuper
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // this Feature is going to be displayed in a scroller, so don't look for views
        if(_isInScroller)
        {
            // Loading still starts here, because onViewCreated is not called when onCreateView
            // returns null.
            doInitialLoad();
            return null;
        }

        FeatureColors colors = _feature.getColors();
        View view = inflater.inflate(R.layout.fragment_rss_feed, container, false);
        if (view == null) {
            return null;
        }
        // The root consumes every touch that its children leave unhandled, so those touches stop
        // at this view.
        view.setOnTouchListener((v, event) -> true);

        binding = FragmentRssFeedBinding.bind(view);
        _title = view.findViewById(R.id.rss_feed_title);

        // A title image needs a non-empty url and a title that is shown.
        boolean titleHasImage = _feature.getTitleImage() != null && !_feature.getTitleImage().isEmpty() && _feature.showTitle();

        // The root's first child is replaced by a header binding chosen by alignment: centered,
        // end, otherwise start. _title and _titleImage then point into that header instead of the
        // plain title.
        if (titleHasImage && view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            View imageView;
            if (_feature.isTitleImageCentered()) {
                FeedTitleImageCenterBinding titleImageBinding = FeedTitleImageCenterBinding.inflate(inflater, parent, false);
                _title = titleImageBinding.rssFeedTitle;
                _titleImage = titleImageBinding.rssFeedTitleImage;
                imageView = titleImageBinding.getRoot();
            } else if (_feature.isTitleImageAtEnd()) {
                FeedTitleImageEndBinding titleImageBinding = FeedTitleImageEndBinding.inflate(inflater, parent, false);
                _title = titleImageBinding.rssFeedTitle;
                _titleImage = titleImageBinding.rssFeedTitleImage;
                imageView = titleImageBinding.getRoot();
            } else {
                FeedTitleImageStartBinding titleImageBinding = FeedTitleImageStartBinding.inflate(inflater, parent, false);
                _title = titleImageBinding.rssFeedTitle;
                _titleImage = titleImageBinding.rssFeedTitleImage;
                imageView = titleImageBinding.getRoot();
            }
            if (_feature.isTitleImagePadded()) {
                int padStartEnd = getResources().getDimensionPixelSize(R.dimen.rss_image_padding_horizontal);
                int padTopBottom = getResources().getDimensionPixelSize(R.dimen.rss_title_image_padding_vertical);
                imageView.setPaddingRelative(padStartEnd, padTopBottom, padStartEnd, padTopBottom);
            }
            imageView.setBackgroundColor(colors.getTitleBackground());
            parent.removeViewAt(0);
            parent.addView(imageView, 0);
        }

        int backgroundColor = _feature.getBackgroundColor();
        int foregroundColor = _feature.getForegroundColor();
        // With an image, the title is vertically centered over it. Without one, the title gets the
        // title background and sits at the bottom. In both cases the horizontal alignment is start
        // or center.
        if(_feature.showTitle() && _title != null)
        {
            _title.setTextColor(colors.getTitleText());
            _title.setText(_feature.getName());
            if (titleHasImage && _titleImage != null) {
                _title.setGravity(Gravity.CENTER_VERTICAL | (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL));
                _titleImage.setScaleType(_feature.isTitleImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                _titleImage.setImageUrl(_feature.getTitleImage(), _volleyProvider.getImageLoader());
            } else {
                _title.setBackgroundColor(colors.getTitleBackground());
                _title.setGravity(Gravity.BOTTOM | (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL));
            }
        } else if (_title != null)
        {
            _title.setVisibility(View.GONE);
        }

        // The all tab starts selected; doInitialLoad relies on this to use the cached feed.
        binding.rssFeedAllButton.setSelected(true);

        // Tab roles: with favorites and downloads, button 2 is favorites and button 3 downloads.
        // With favorites only, button 2 is hidden and button 3 is favorites. With downloads only,
        // the hidden button 2 becomes _favoritesButton and is never selected, so update falls
        // through to downloads. With neither, the whole bar is hidden.
        if(_feature.hasFavorite())
        {
            binding.rssFeedAllButton.setTextColor(_feature.getInverseColorStateList());
            binding.rssFeedAllButton.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

            if(_feature.hasDownload())
            {
                _favoritesButton = binding.rssFeedButton2;
                binding.rssFeedButton2.setTextColor(_feature.getInverseColorStateList());
                binding.rssFeedButton2.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
                binding.rssFeedButton2.setText(R.string.rss_show_favorites);
                // A tab click does nothing when that tab is already selected. Otherwise selection
                // moves to the tab and the list is refilled locally through onResponse.
                binding.rssFeedButton2.setOnClickListener(v -> {
                    if(!_favoritesButton.isSelected())
                    {
                        binding.rssFeedAllButton.setSelected(false);
                        _favoritesButton.setSelected(true);
                        binding.rssFeedButton3.setSelected(false);
                        onResponse(_favoriteManager.getFavorites());
                    }
                });

                binding.rssFeedButton3.setTextColor(_feature.getInverseColorStateList());
                binding.rssFeedButton3.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
                binding.rssFeedButton3.setText(R.string.rss_show_downloads);
                binding.rssFeedButton3.setOnClickListener(v -> {
                    if(!binding.rssFeedButton3.isSelected())
                    {
                        binding.rssFeedAllButton.setSelected(false);
                        _favoritesButton.setSelected(false);
                        binding.rssFeedButton3.setSelected(true);
                        onResponse(getDownloads());
                    }
                });
            } else
            {
                binding.rssFeedButton2.setVisibility(View.GONE);
                _favoritesButton = binding.rssFeedButton3;
                binding.rssFeedButton3.setTextColor(_feature.getInverseColorStateList());
                binding.rssFeedButton3.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
                binding.rssFeedButton3.setText(R.string.rss_show_favorites);
                binding.rssFeedButton3.setOnClickListener(v -> {
                    if(!_favoritesButton.isSelected())
                    {
                        binding.rssFeedAllButton.setSelected(false);
                        _favoritesButton.setSelected(true);
                        onResponse(_favoriteManager.getFavorites());
                    }
                });
            }
        } else if(_feature.hasDownload())
        {
            binding.rssFeedAllButton.setTextColor(_feature.getInverseColorStateList());
            binding.rssFeedAllButton.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

            binding.rssFeedButton2.setVisibility(View.GONE);
            _favoritesButton = binding.rssFeedButton2;

            binding.rssFeedButton3.setTextColor(_feature.getInverseColorStateList());
            binding.rssFeedButton3.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
            binding.rssFeedButton3.setText(R.string.rss_show_downloads);
            binding.rssFeedButton3.setOnClickListener(v -> {
                if(!binding.rssFeedButton3.isSelected())
                {
                    binding.rssFeedAllButton.setSelected(false);
                    binding.rssFeedButton3.setSelected(true);
                    onResponse(getDownloads());
                }
            });
        } else
        {
            _favoritesButton = binding.rssFeedButton2;
            binding.rssFeedButtonContainer.setVisibility(View.GONE);
        }

        // Five seconds after the view is created, the inner view is scrolled back to its top.
        binding.rssFeedButtonContainer.postDelayed(() -> view.scrollTo(0, 0), 5000);

        // RecyclerView
        binding.list.setHasFixedSize(true);
        // A vertical linear layout; setHasFixedSize tells RecyclerView that content changes do not
        // change its own size.
        binding.list.setLayoutManager(new LinearLayoutManager(requireContext()));
        if (!_feature.isSeparatorHidden()) {
            // When the background and title background are equal, the divider colour is derived
            // from the foreground; otherwise the title background colour is used.
            int titleColor = Objects.equals(colors.getBackground(), colors.getTitleBackground())
                    ? FeatureColors.createDividerColor(colors.getForeground())
                    : colors.getTitleBackground();
            Drawable dividerDrawable = new ColorDrawable(titleColor);
            // A bare ColorDrawable reports no intrinsic height. Wrapping it in a LayerDrawable
            // with an explicit layer height gives DividerItemDecoration a thickness to draw.
            LayerDrawable separator = new LayerDrawable(new Drawable[]{dividerDrawable});
            separator.setLayerHeight(0, getResources().getDimensionPixelSize(R.dimen.rss_divider_height));
            DividerItemDecoration itemDecoration = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
            itemDecoration.setDrawable(separator);
            binding.list.addItemDecoration(itemDecoration);
        }

        //Hooking up the button bar
        binding.rssFeedAllButton.setOnClickListener(v -> onShowAllClick());

        // The inflated view is wrapped in a SwipeRefreshLayout, which becomes the fragment's root.
        // container must be non-null here, since its context builds the wrapper.
        _swipeRefreshLayout = new SwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new SwipeRefreshLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);

        _swipeRefreshLayout.setBackgroundColor(backgroundColor);
        // The refresh spinner cycles through the header, selected-button, pressed-button and
        // foreground colours.
        _swipeRefreshLayout.setColorSchemeColors(_feature.getHeaderColor(),
                _feature.getSelectedButtonBackgroundColor(),
                _feature.getPressedButtonBackgroundColor(),
                foregroundColor);

        return _swipeRefreshLayout;
    }

    @CallSuper
    @Override
    public void onDestroyView()
    {
        // View references are dropped with the view. Code that may run afterwards, such as list
        // commit callbacks, must check binding for null.
        super.onDestroyView();
        binding = null;
        _title = null;
        _titleImage = null;
        _favoritesButton = null;
    }

    /**
     * ListView positions contain no child rows, so they are passed on unchanged as item indexes.
     */
    @CallSuper
    @Override
    public final void onListItemClick(ListView listView, View v, int position, long id) {
        onFeedItemClick(position);
    }

    @Override
    @CallSuper
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is attached before the first load, so the list already has its adapter when
        // the first submitted list is committed.
        binding.list.setAdapter(feedListAdapter);
        binding.empty.setText(RichTextUtils.stringWithColor(getString(R.string.rss_empty),
                _feature.getForegroundColor()));

        doInitialLoad();
    }

    public final void doInitialLoad()
    {
        // The feature's cached list is used when one exists and either the fragment is in a
        // scroller or the all tab is showing; otherwise a request starts with the progress
        // indicator. The order of the || matters, because binding is null in scroller mode and is
        // never read there.
        List<FeedItem> cachedFeed = _feature.getCachedList(true);
        if ((cachedFeed != null) && (_isInScroller || binding.rssFeedAllButton.isSelected())) {
            onResponse(cachedFeed);
        } else {
            update(true);
        }
    }

    @CallSuper
    @Override
    public void onStart()
    {
        super.onStart();
        // The favorites receiver listens on an action built from this feature's id, so only
        // changes to this feature's favorites reach it.
        if (_feature.hasFavorite()) {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(_favoritesChangedReceiver,
                    new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }
        // A feed load cancelled in onStop before it finished is started again.
        if (_feedRequest != null && _feedRequest.isCanceled() && !_feedRequest.hasHadResponseDelivered()) {
            // The field is cleared first because update will not queue a new request while the old
            // one has no delivered response.
            _feedRequest = null;
            update(false);
        }
    }

    @CallSuper
    @Override
    public void onStop()
    {
        super.onStop();
        if(_feedRequest != null)
        {
            // A cancelled Volley request delivers neither a response nor an error, which is why
            // onStart checks for this state and reloads.
            _feedRequest.cancel();
        }
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_favoritesChangedReceiver);
    }

    /**
     * Re-renders the ListView rows so their favorite buttons reflect the change. If the favorites
     * tab is showing, it also reloads the favorites list.
     */
    public final BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (_adapter != null)
                _adapter.notifyDataSetChanged();

            if ((_favoritesButton != null) && _favoritesButton.isSelected())
            {
                onResponse(_favoriteManager.getFavorites());
            }
        }
    };

    public void onShowAllClick()
    {
        // Switching back to the all tab resets the other two tabs and reloads from the network
        // with the progress indicator.
        if(!binding.rssFeedAllButton.isSelected())
        {
            binding.rssFeedAllButton.setSelected(true);
            binding.rssFeedButton2.setSelected(false);
            binding.rssFeedButton3.setSelected(false);
            update(true);
        }
    }

    @Override
    public void onRefresh()
    {
        // Reloads without switching to the progress container; onResponse stops the swipe spinner.
        Log.d(TAG, "onRefresh");
        update(false);
    }

    public final void update(boolean showIndicator)
    {
        // Only the full-screen fragment has views and tabs to consult. In a scroller, update
        // always goes straight to the network request.
        if(!_isInScroller)
        {
            if (showIndicator)
            {
                setListShown(false, isResumed());
                _swipeRefreshLayout.setEnabled(false);
            }

            // When the favorites or downloads tab is selected, the list is filled locally and no
            // request is made.
            if(!binding.rssFeedAllButton.isSelected())
            {
                if(_favoritesButton.isSelected()){
                    onResponse(_favoriteManager.getFavorites());
                } else
                {
                    onResponse(getDownloads());
                }
                return;
            }
        }

        // Requests Math.abs(limit) items, so a negative limit in single view mode still fetches
        // that many, and only when no request is pending.
        if((_feedRequest == null) || _feedRequest.hasHadResponseDelivered())
        {
            _feedRequest = _feature.getFeedRequest(Math.abs(_feature.getLimit()), this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
        }
    }

    public final void setListShown(boolean listShown, boolean animate) {
        // Repeated calls with the current state return at once. Otherwise the progress and list
        // containers are cross-faded when animate is true, or switched immediately with any
        // running animations cleared.
        if (_listShown == listShown) return;
        _listShown = listShown;
        if (listShown) {
            if (animate) {
                binding.listProgressContainer.startAnimation(AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out));
                binding.listContainer.startAnimation(AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in));
            } else {
                binding.listProgressContainer.clearAnimation();
                binding.listContainer.clearAnimation();
            }
            binding.listProgressContainer.setVisibility(View.GONE);
            binding.listContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                binding.listProgressContainer.startAnimation(AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in));
                binding.listContainer.startAnimation(AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out));
            } else {
                binding.listProgressContainer.clearAnimation();
                binding.listContainer.clearAnimation();
            }
            binding.listProgressContainer.setVisibility(View.VISIBLE);
            binding.listContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Hook run after each RecyclerView list commit, once childPositions matches the new list; it
     * does nothing here.
     */
    public void onListUpdated(){}

    @Override
    public void onResponse(List<FeedItem> response)
    {
        Log.d(TAG, "onResponse: " + response.size());
        // The response is copied, so later changes to the caller's list do not shift the indexes
        // used by clicks.
        _items = new ArrayList<>(response);
        _adapter.setData(response);
        feedListAdapter.setData(response);
        // In full-screen mode the spinner stops, swipe refresh is enabled only on the all tab, and
        // the list replaces the progress view. In scroller mode the ready listener is told
        // instead.
        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(binding.rssFeedAllButton.isSelected());
            // The list should now be shown.
            setListShown(true, isResumed());
        } else {
            if(_readyListener != null)
                _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        // Clearing the request lets the next update queue a new one immediately.
        _feedRequest = null;
        // An error that carries a cached response still shows that response. The cast is checked
        // at runtime only against List, so only a non-list response reaches the catch, which then
        // switches to the underlying cause.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse cachedError = (VolleyErrorWithCachedResponse) error;
            try {
                onResponse((List<FeedItem>) cachedError.response);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of correct type: " + e.getMessage(), e);
                error = (VolleyError) cachedError.getCause();
            }
        }
        // The cause may be null, in which case nothing is logged.
        if (error != null) {
            Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        }
        // Any other failure ends in an empty list, so the progress view and swipe spinner are
        // dismissed instead of staying up.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches by view id to the row buttons, which were tagged at bind time with their item
        // or position.
        int id = v.getId();
        if(id == R.id.feed_favorite)
        {
            // Removing a favorite while the favorites tab is showing also drops the row from the
            // ListView adapter and reloads the favorites list.
            if(v.isSelected())
            {
                _favoriteManager.removeFavorite((FeedItem) v.getTag());
                v.setSelected(false);
                if(!_isInScroller && _favoritesButton.isSelected())
                {
                    _adapter.remove((FeedItem) v.getTag());
                    onResponse(_favoriteManager.getFavorites());
                }
            } else
            {
                _favoriteManager.addFavorite((FeedItem) v.getTag());
                v.setSelected(true);
            }
        } else if (id == R.id.feed_download) {
            // The tag is the row position stored at bind time, and the button's selected state is
            // passed as whether the item is downloaded.
            onDownloadClick((Integer) v.getTag(), v.isSelected());
        } else if (id == R.id.feed_share) {
            FeedItem item = (FeedItem) v.getTag();
            _shareProvider.shareItem(item);
        }
    }

    @Override
    public void onClick(@NonNull ProgressRingController progressController) {
        // stub
    }

    public void onDownloadClick(int itemPosition, boolean isDownloaded) {
        // stub
    }

    public void updateAdapterViewForDownload(int itemPosition, ItemViewHolder holder) {
        // stub
    }

    public void updateAdapterViewForDownload(int itemPosition, Holder holder) {
        // stub
    }

    @Override
    public void setOnListFeatureReadyListener(@Nullable ListFeatureInterface.OnListFeatureReadyListener listener) {
        // A null listener turns off scroller-mode notifications from onResponse.
        _readyListener = listener;
    }

}
