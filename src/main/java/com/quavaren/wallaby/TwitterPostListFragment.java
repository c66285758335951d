/*
 * Shows a feature's tweets, fetched by a loader, either as a full-screen list inside a
 * pull-to-refresh layout or, when embedded in a scroller, with no views of its own, handing its
 * adapter to a ready listener instead. onAttach reads the feature and scroller flag from the
 * arguments and looks up the Twitter API. onActivityCreated builds the adapter and starts loader 0
 * only when that API exists. onLoadFinished fills the adapter and then reveals the list or
 * notifies the listener. Every tap on an item button, text link or the post button ends in
 * showWebsite, which picks between an ACTION_VIEW intent and an in-app WebLinkFragment.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavaren.loader.TweetLoader;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.databinding.FragmentTwitterPostListBinding;
import com.quavaren.wallaby.databinding.TwitterStatusListItemBinding;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TwitterPosts;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.util.RichTextUtils.CustomUrlSpan;
import com.jacobsmedia.util.RichTextUtils.CustomUrlSpan.OnCustomUrlSpanClickListener;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public class TwitterPostListFragment extends ListWithProgressFragment implements
        LoaderManager.LoaderCallbacks<List<Status>>, SwipeRefreshLayout.OnRefreshListener,
        OnClickListener, OnCustomUrlSpanClickListener, ListFeatureInterface {

    private static final String TAG = "TwitterPostListFragment";

    /**
     * Set in onAttach from the host context, which must implement both FeatureSupportInterface and
     * VolleyProvider.
     */
    public FeatureSupportInterface _featureSupport;
    /**
     * Null when the host has no Twitter API; onActivityCreated then never starts the loader.
     */
    public Twitter _twitter;
    public VolleyProvider _volleyProvider;

    public TwitterPosts _feature;
    public TwitterPostListFragment.TweetAdapter _adapter;
    /**
     * Profile base link for the bird button, built in onAttach from the user URL format with an
     * empty name.
     */
    public String _twitterLink;
    /**
     * Labels for the post-handle dialog, kept in the same order as the feature's handles so a
     * chosen index maps straight back to getHandles().
     */
    public String[] _handleChoices;
    /**
     * Created only in onCreateView outside scroller mode and null otherwise, so each use is
     * guarded by !_isInScroller.
     */
    public SwipeRefreshLayout _swipeRefreshLayout;
    public FragmentTwitterPostListBinding binding;
    /**
     * Ids read by getView to mark a retweet button as selected in addition to the API's own flag;
     * cleared on every load.
     */
    public final HashSet<Long> _retweets = new HashSet<>();
    /**
     * Per-tweet override of the favourite state: TRUE forces the button selected, FALSE forces it
     * unselected even when the status says favourited, and no entry falls back to the status.
     */
    public final HashMap<Long, Boolean> _favorites = new HashMap<>();

    /**
     * When true the fragment builds no views, and load results go to _readyListener instead of the
     * list.
     */
    public boolean _isInScroller;

    public ListFeatureInterface.OnListFeatureReadyListener _readyListener;

    public TwitterPostListFragment() {
        super(R.layout.fragment_twitter_post_list);
    }

    /**
     * Stores the feature and scroller flag under the keys onAttach reads back; onAttach throws
     * when the arguments are missing, so fragments must come from here.
     */
    public static TwitterPostListFragment newIntance(TwitterPosts feature, boolean isInScroller) {
        TwitterPostListFragment fragment = new TwitterPostListFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    public final void doPost(String handle) {
        if (handle.startsWith("#")) {
            showWebsite("https://twitter.com/intent/tweet?hashtags=" + Uri.encode(handle.substring(1)));
        } else {
            showWebsite("https://twitter.com/intent/tweet?text=" + Uri.encode("@" + handle));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is set even when there is no API, so the list always has an adapter, empty
        // in that case.
        _adapter = new TweetAdapter();
        setListAdapter(_adapter);

        if (_twitter != null) {
            // Hides the list behind the progress view and blocks pulling until the first load
            // ends; onLoadFinished turns both back on.
            if (!_isInScroller) {
                setListShown(false);
                _swipeRefreshLayout.setEnabled(false);
            }
            // initLoader reuses a loader that already exists for id 0, so a recreated fragment
            // gets the earlier result instead of fetching again.
            LoaderManager.getInstance(this).initLoader(0, null, this);
        } else if (!_isInScroller) {
            // Without the API no data ever arrives, so pull-to-refresh stays off.
            _swipeRefreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            _featureSupport = (FeatureSupportInterface) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            // Rethrown with a message naming both interfaces the host must implement.
            throw new ClassCastException(context + " must implement FeatureSupportInterface and VolleyProvider");
        }

        // May be null; onActivityCreated checks it before starting the loader.
        _twitter = (Twitter) _featureSupport.getApiOfType(ApiType.TWITTER);

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _twitterLink = getString(R.string.twitter_user_url_format, "");

        List<String> handles = _feature.getHandles();
        _handleChoices = new String[handles.size()];

        // For example handles ["radio", "#news"] give the labels ["@radio", "#news"].
        for (int i = 0; i < _handleChoices.length; ++i) {
            String handle = handles.get(i);
            if (handle.startsWith("#")) {
                _handleChoices[i] = handle;
            } else {
                _handleChoices[i] = "@" + handle;
            }
        }
    }

    @Override // View.OnClickListener
    public void onClick(View v) {
        // The four action buttons carry the Status set as their tag in getView; the other
        // clickable views carry a URL string, and a view with any other tag is ignored.
        int id = v.getId();
        if (id == R.id.twitter_item_twitter_button) {
            showWebsite(_twitterLink);
        } else if (id == R.id.twitter_item_reply_button) {
            showWebsite("https://twitter.com/intent/tweet?in_reply_to=" + ((Status) v.getTag()).getId());
        } else if (id == R.id.twitter_item_retweet_button) {
            showWebsite("https://twitter.com/intent/retweet?tweet_id=" + ((Status) v.getTag()).getId());
        } else if (id == R.id.twitter_item_favorite_button) {
            showWebsite("https://twitter.com/intent/like?tweet_id=" + ((Status) v.getTag()).getId());
        } else {
            if (v.getTag() instanceof String) {
                showWebsite((String) v.getTag());
            }
        }
    }

    @Override // LoaderManager.LoaderCallbacks
    public Loader<List<Status>> onCreateLoader(int id, Bundle loaderArgs) {
        // The handles, app credentials, replies flag and limit all come from the feature and the
        // Twitter API.
        return new TweetLoader(getActivity(), _feature.getHandles(),
                _twitter.getConsumerKey(), _twitter.getConsumerSecret(),
                _feature.showReplies(), _feature.getLimit());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Leaves binding and _swipeRefreshLayout null, which is why the later lifecycle methods
        // test _isInScroller first.
        if (_isInScroller) {
            return null; // Don't create views if we're in a scroller
        }

        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) {
            return null;
        }

        binding = FragmentTwitterPostListBinding.bind(v);
        // Consumes touches that no child handles, so they don't pass through to views behind the
        // list.
        v.setOnTouchListener((v1, event) -> true);

        FeatureColors colors = _feature.getColors();

        int foreground = colors.getForeground();
        int background = colors.getBackground();

        if (_feature.showTitle()) {
            binding.twitterPostsTitle.setBackgroundColor(colors.getTitleBackground());
            binding.twitterPostsTitle.setTextColor(colors.getTitleText());
            binding.twitterPostsTitle.setText(_feature.getName());

            // Gives BOTTOM|START when the title aligns to the start, BOTTOM|CENTER_HORIZONTAL
            // otherwise.
            int gravity = Gravity.BOTTOM;
            if (_feature.titleAlignStart()) {
                gravity |= Gravity.START;
            } else {
                gravity |= Gravity.CENTER_HORIZONTAL;
            }

            binding.twitterPostsTitle.setGravity(gravity);
        } else {
            binding.twitterPostsTitle.setVisibility(View.GONE);
        }

        if (_feature.hasPosting()) {
            binding.twitterPostsButton.setTextColor(foreground);
            // Index 0 is the start-side compound drawable, tinted with the bird colour by
            // multiplying.
            Drawable icon = binding.twitterPostsButton.getCompoundDrawables()[0];
            if (icon != null) {
                icon.setColorFilter(_feature.getBirdColor(), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            binding.twitterPostsButton.setVisibility(View.GONE);
        }

        binding.twitterPostsButton.setOnClickListener(view -> onPostButtonClick());

        Resources res = getResources();
        ListView list = v.findViewById(android.R.id.list);
        list.setDivider(FeatureColors.createDividerDrawable(res, foreground, FeatureColors.ImagePosition.NONE));
        list.setDividerHeight(res.getDimensionPixelSize(R.dimen.tweet_divider_height));

        // The whole fragment view is wrapped, so the refresh layout's direct child is a container
        // rather than the list; the subclass's canChildScrollUp asks the ListView directly
        // instead.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(background);

        // These four colours cycle in the refresh spinner.
        _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(),
                colors.getButtonSelected(),
                colors.getButtonPressed(), foreground);

        return _swipeRefreshLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the binding with the view, since the fragment can outlive its view and must not
        // hold the old one.
        binding = null;
    }

    @Override // LoaderManager.LoaderCallbacks
    public void onLoadFinished(Loader<List<Status>> loader, List<Status> data) {
        // The scroller listener hears about the reload before the adapter changes and again,
        // through onListFeatureReady, after.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureWillReload(this, _feature, _adapter);
        }

        // Cleared so per-tweet overrides from the previous load don't apply to the new data.
        _retweets.clear();
        _favorites.clear();
        _adapter.setData(data);

        if (!_isInScroller) {
            // Stops the spinner after a pull and enables pulling after the first load.
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);

            // Animates the reveal only when the fragment is resumed; otherwise it shows the list
            // at once.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override // LoaderManager.LoaderCallbacks
    public void onLoaderReset(Loader<List<Status>> loader) {
        // Nothing to do
    }

    public void onPostButtonClick() {
        // With more than one handle a choice dialog appears, and its index maps into getHandles()
        // because _handleChoices is parallel to it; otherwise the first handle is used, so the
        // feature needs at least one handle.
        if (_handleChoices.length > 1) {
            ListDialogFragment fragment = ListDialogFragment.newInstance(
                    R.string.twitter_choose_handle, _handleChoices, true);
            fragment.setListDialogFragmentListener((dialog, which) -> doPost(_feature.getHandles().get(which)));
            fragment.show(getChildFragmentManager(), "list");
        } else {
            doPost(_feature.getHandles().get(0));
        }
    }

    @Override // SwipeRefreshLayout.OnRefreshListener
    public void onRefresh() {
        // restartLoader drops the old result and fetches again; onLoadFinished then stops the
        // spinner.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override //  OnCustomUrlSpanClickListener
    public void onClick(View widget, String url) {
        showWebsite(url);
    }

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    public final void showWebsite(String url) {
        Feature.DetailDisplayType displayType = _feature.getContentDisplayType();

        // Since && binds tighter than ||, an EXTERNAL feature opens every URL through an intent,
        // while other display types do so only for twitter.com URLs over http or https; everything
        // else goes to an in-app WebLinkFragment shown by the host.
        if (displayType == Feature.DetailDisplayType.EXTERNAL ||
                url != null && (url.startsWith("https://twitter.com/") ||
                url.startsWith("http://twitter.com/"))) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.alert_no_app_for_link, false);
                dialog.show(getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature.getColors();
            WebLinkFragment fragment = WebLinkFragment.newInstance(url,
                    colors.getBackground(), colors.getForeground());
            _featureSupport.showFeatureContentFragment(this, _feature, displayType, fragment);
        }
    }

    /**
     * Binds each Status to a row through Holder and turns mentions, hashtags, media and URLs in
     * the text into clickable spans that call back into the fragment.
     */
    public class TweetAdapter extends ArrayAdapter<Status>  implements DateAdapterInterface {

        public final LayoutInflater _inflater;
        /**
         * The mention format takes a screen name; the tweet format takes a screen name and a
         * status id.
         */
        public final String _mentionUrlFormat;
        public final String _hashtagUrlFormat;
        public final String _tweetUrlFormat;

        public TweetAdapter() {
            // Resource id 0 is enough because getView inflates its rows itself.
            super(requireContext(), 0);
            //noinspection ConstantConditions
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _mentionUrlFormat = getString(R.string.twitter_user_url_format);
            _hashtagUrlFormat = getString(R.string.twitter_hashtag_url_format);
            _tweetUrlFormat = getString(R.string.twitter_status_url_format);
        }

        @Override
        public Date getDateForItem(int position) {
            Status status = getItem(position);
            // A null item yields the current time, so date-based callers always get a value.
            return status != null ? status.getCreatedAt() : new Date();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = _inflater.inflate(R.layout.twitter_status_list_item, parent, false);
            }

            Status status = getItem(position);

            // Reads the Holder cached in the row's tag, or builds one with colours and listeners
            // on first use.
            Holder holder = Holder.get(view, _feature, TwitterPostListFragment.this);

            // A retweet shows the original tweet's author, text and id, and the action buttons act
            // on the original.
            if (status.isRetweet()) {
                status = status.getRetweetedStatus();
            }

            User user = status.getUser();
            String userUrl = String.format(Locale.US, _mentionUrlFormat,
                    Uri.encode(user.getScreenName()));
            String statusUrl = String.format(Locale.US, _tweetUrlFormat, Uri.encode(user.getScreenName()), status.getId());
            String imageUrl = user.getMiniProfileImageURL();
            holder.binding.twitterItemImage.setImageUrl(imageUrl, _volleyProvider.getImageLoader());
            holder.binding.twitterItemImage.setTag(userUrl);
            holder.binding.twitterItemFullName.setText(user.getName());
            holder.binding.twitterItemFullName.setTag(userUrl);
            holder.binding.twitterItemScreenName.setText("@" + user.getScreenName());
            holder.binding.twitterItemScreenName.setTag(userUrl);

            holder.binding.twitterItemDate.setText(getDateString(status.getCreatedAt()));
            holder.binding.twitterItemDate.setTag(statusUrl);

            CharSequence statusText = status.getText();
            SpannableStringBuilder sb = new SpannableStringBuilder(statusText);
            // Entity end offsets can exceed the text length, so each end is clamped with Math.min
            // to keep setSpan in range.
            int length = sb.length();

            for (UserMentionEntity entity : status.getUserMentionEntities()) {
                String url = String.format(Locale.US, _mentionUrlFormat, Uri.encode(entity.getScreenName()));
                CustomUrlSpan span = new CustomUrlSpan(url, TwitterPostListFragment.this);
                sb.setSpan(span, entity.getStart(), Math.min(length, entity.getEnd()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            for (HashtagEntity entity : status.getHashtagEntities()) {
                String url = String.format(Locale.US, _hashtagUrlFormat, Uri.encode(entity.getText()));
                CustomUrlSpan span = new CustomUrlSpan(url, TwitterPostListFragment.this);
                sb.setSpan(span, entity.getStart(), Math.min(length, entity.getEnd()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }

            for (MediaEntity entity : status.getMediaEntities()) {
                String url = entity.getMediaURL();
                CustomUrlSpan span = new CustomUrlSpan(url, TwitterPostListFragment.this);
                sb.setSpan(span, entity.getStart(), Math.min(length, entity.getEnd()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }


            // Replacing a later URL only shifts text after it, so offsets of earlier entities stay
            // valid; spans already set are moved by the builder along with the text.
            URLEntity[] urlEntities = status.getURLEntities();
            // Process URLs last to first so there's no need to rescan
            for (int i = urlEntities.length - 1; i >= 0; --i) {
                URLEntity entity = urlEntities[i];
                int end = Math.min(length, entity.getEnd());

                // Entity end can run past the text length
                if (end < entity.getEnd()) {
                    Log.d(TAG, "url entity from " + entity.getStart() + " to " + entity.getEnd() + " / " + length);
                    Log.d(TAG, "replacing \"" + sb.subSequence(entity.getStart(), end) + "\"  with \"" + entity.getDisplayURL() + "\"");
                    Log.d(TAG, "original text: " + status.getText());
                }

                String url = entity.getURL();
                CustomUrlSpan span = new CustomUrlSpan(url, TwitterPostListFragment.this);
                // INCLUSIVE_INCLUSIVE lets the span stretch over the text replaced next: a URL
                // spanning 10 to 33 replaced by a 15-character display URL ends up with its span
                // over 10 to 25.
                sb.setSpan(span, entity.getStart(), end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                sb.replace(entity.getStart(), end, entity.getDisplayURL());
                // Refreshed so the next clamp uses the length after replacement.
                length = sb.length();
            }

            holder.binding.twitterItemStatus.setText(sb);

            long id = status.getId();

            holder.binding.twitterItemReplyButton.setTag(status);

            // Selected when the API reports a retweet or the id is in _retweets.
            holder.binding.twitterItemRetweetButton.setSelected(status.isRetweeted()
                    || _retweets.contains(id));
            holder.binding.twitterItemRetweetButton.setTag(status);

            // No map entry falls back to status.isFavorited(); an entry of TRUE selects the button
            // and FALSE clears it.
            holder.binding.twitterItemFavoriteButton.setSelected((!_favorites.containsKey(id) && status.isFavorited()
                        || Boolean.TRUE.equals(_favorites.get(id))));
            holder.binding.twitterItemFavoriteButton.setTag(status);

            return view;
        }

        // Relative age for recent tweets, otherwise day and month (plus the year if it isn't the current one)
        private String getDateString(Date date) {
            // For example 45,000 ms gives "45s", 90,000 ms gives "1m" and 7,200,000 ms gives "2h";
            // anything a day or older shows the day and short month.
            long age = System.currentTimeMillis() - date.getTime();
            if (age < 60000L) {
                return String.format(Locale.getDefault(), "%ds", age / 1000L);
            } else if (age < 3600000L) {
                return String.format(Locale.getDefault(), "%dm", age / 60000L);
            } else if (age < 86400000L) {
                return String.format(Locale.getDefault(), "%dh", age / 3600000L);
            }

            DateFormat yearFormat = new SimpleDateFormat("yy", Locale.getDefault());
            String year = yearFormat.format(date);
            String dateString = new SimpleDateFormat("d MMM", Locale.getDefault()).format(date);
            // The two-digit year is appended only when it differs from the current year's.
            if (!year.equals(yearFormat.format(new Date()))) {
                dateString = dateString + " " + year;
            }
            return dateString;
        }

        public void setData(List<Status> data) {
            // Null data leaves the adapter empty; a limit of 0 keeps every tweet, while a limit of
            // 5 with 20 tweets keeps the first 5.
            clear();
            if (data != null) {
                int limit = _feature.getLimit();
                if (limit == 0) {
                    addAll(data);
                } else {
                    for (int i = 0; i < data.size() && i < limit; ++i) {
                        add(data.get(i));
                    }
                }
            }
        }
    }

    /**
     * Caches a row's bindings so the colours and listeners below are applied once per inflated
     * row, not on every bind.
     */
    public static class Holder {
        public TwitterStatusListItemBinding binding;

        public static Holder get(View view, TwitterPosts feature, OnClickListener clickListener) {
            // A row whose tag already holds a Holder is reused as is.
            if (view.getTag() instanceof Holder) {
                return (Holder) view.getTag();
            }

            Holder holder = new Holder();

            holder.binding = TwitterStatusListItemBinding.bind(view);
            FeatureColors colors = feature.getColors();
            int foreground = colors.getForeground();

            holder.binding.twitterItemTwitterButton.setColorFilter(feature.getBirdColor(), PorterDuff.Mode.MULTIPLY);
            holder.binding.twitterItemTwitterButton.setOnClickListener(clickListener);
            holder.binding.twitterItemImage.setOnClickListener(clickListener);

            holder.binding.twitterItemFullName.setTextColor(foreground);
            holder.binding.twitterItemFullName.setOnClickListener(clickListener);

            holder.binding.twitterItemScreenName.setTextColor(foreground);
            holder.binding.twitterItemScreenName.setOnClickListener(clickListener);

            holder.binding.twitterItemDate.setTextColor(foreground);
            holder.binding.twitterItemDate.setOnClickListener(clickListener);

            holder.binding.twitterItemStatus.setTextColor(foreground);
            holder.binding.twitterItemStatus.setLinkTextColor(feature.getLinkColor());
            // Without LinkMovementMethod the CustomUrlSpans in the text would not receive taps.
            holder.binding.twitterItemStatus.setMovementMethod(LinkMovementMethod.getInstance());

            holder.binding.twitterItemReplyButton.setColors(colors);
            holder.binding.twitterItemReplyButton.setOnClickListener(clickListener);

            holder.binding.twitterItemRetweetButton.setColors(colors);
            holder.binding.twitterItemRetweetButton.setOnClickListener(clickListener);

            holder.binding.twitterItemFavoriteButton.setColors(colors);
            holder.binding.twitterItemFavoriteButton.setOnClickListener(clickListener);

            view.setTag(holder);
            return holder;
        }
    }

    /**
     * Lets a pull start refresh only when the list is scrolled to the top.
     */
    public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            View listView = getListView();

            if (listView.getVisibility() == View.VISIBLE) {
                return listView.canScrollVertically(-1);
            } else {
                // While the list is hidden behind the progress view it counts as not scrollable,
                // so a pull can start.
                return false;
            }
        }
    }
}
