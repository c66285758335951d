/*
 * Shows the Facebook posts of one configured feature, either as its own pull-to-refresh screen or
 * as an adapter handed to a scroller host through the ready listener. On activity creation it
 * settles an access token: the cached user token, the stored client token, or an app token fetched
 * with Volley. Only then does it start loader 0, whose results fill the adapter, cache handle info
 * and names, and re-enable refreshing. Posting starts at onPostButtonClick, which either asks
 * LoginManager for publish permission (and the login callbacks reload, then resume the post) or
 * picks a handle for doPost and postFacebookMessage. The host context must implement
 * FeatureSupportInterface and VolleyProvider.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quavaren.loader.FacebookPostLoader;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;
import com.jacobsmedia.view.TextDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostListFragment extends ListWithProgressFragment
        implements LoaderManager.LoaderCallbacks<ArrayList<FacebookPost>>, SwipeRefreshLayout.OnRefreshListener,
        ListFeatureInterface, FacebookCallback<LoginResult> {
    private static final String TAG = "FacebookPostListFragment";

    /**
     * Read once when the class loads, so a later change of the default locale does not reach this
     * field or the two formats built from it.
     */
    public static final Locale DEFAULT_LOCALE = Locale.getDefault();

    /**
     * Day and short month, used by the adapter only for posts at least a day old.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", DEFAULT_LOCALE);
    /**
     * Two-digit year, compared against the current year to decide whether the year is appended to
     * an older post's date.
     */
    public static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", DEFAULT_LOCALE);

    /**
     * Assigned in onAttach from the host context, so it is usable from onActivityCreated on.
     */
    public FeatureSupportInterface _featureSupport;
    /**
     * Read from the arguments in onAttach; it supplies the handles, post limit, colors and display
     * options used throughout.
     */
    public FacebookPosts _feature;
    /**
     * Created in onActivityCreated, so it is null before that point.
     */
    public FacebookPostAdapter _adapter;
    public TextView _postButton;
    public TextView _title;
    /**
     * Assigned only in onCreateView outside a scroller; the in-scroller branches of
     * onActivityCreated and onLoadFinished never touch it.
     */
    public SwipeRefreshLayout _swipeRefreshLayout;
    /**
     * When true no view is built, and loaded data is announced through _readyListener instead of
     * being shown here.
     */
    public boolean _isInScroller;
    public VolleyProvider _volleyProvider;
    /**
     * Token appended to every thumbnail URL: either a user token or the "appId|clientToken" pair
     * built when only a client token exists.
     */
    public String _accessToken;
    public CallbackManager _facebookCallbackManager;
    /**
     * Set when onPostButtonClick starts a publish login; cleared by success, cancel or error so
     * only that login triggers a reload.
     */
    public boolean _refreshOnFacebookLogin;
    /**
     * Raised after a successful publish login so that the reload it triggers reopens the posting
     * flow once the new data arrives.
     */
    public boolean _doPostOnLoad = false;
    /**
     * Handle to info map from the last finished load; doPost looks handles up here, so it is only
     * meaningful after the first load.
     */
    public HashMap<String, FacebookPostLoader.FacebookHandleInfo> _handleInfoMap;
    /**
     * Display names parallel by index to _feature.getHandles(), which lets a list-dialog position
     * be mapped straight back to a handle.
     */
    public String[] _handleChoices;

    public OnListFeatureReadyListener _readyListener;

    /**
     * The argument keys written here must match the ones onAttach reads back.
     */
    public static FacebookPostListFragment newInstance(FacebookPosts feature, boolean isInScroller) {

        // Create new fragment and supply args
        FacebookPostListFragment fragment = new FacebookPostListFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The layout is handed to ListWithProgressFragment, which inflates it in super.onCreateView.
     */
    public FacebookPostListFragment() {
        super(R.layout.fragment_facebook_post_list);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter's constructor calls requireContext, which is why it is built here, after
        // attachment, and not at field declaration.
        _adapter = new FacebookPostAdapter();
        setListAdapter(_adapter);

        // Without a Facebook API configured, no token is fetched and no loader starts, so the
        // adapter stays empty.
        Facebook facebook = (Facebook) _featureSupport.getApiOfType(ApiType.FACEBOOK);
        if (facebook == null) {
            return;
        }

        // The list is hidden and pulling disabled until the first load; onLoadFinished reverses
        // both.
        if (!_isInScroller) {
            setListShown(false);
            _swipeRefreshLayout.setEnabled(false);
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A token that is missing or expired is cleared, so later
        // AccessToken.getCurrentAccessToken calls in onCreateLoader and onPostButtonClick see null
        // instead of a stale token.
        if (accessToken == null || accessToken.isExpired()) {
            // Cached access token not available or invalid
            AccessToken.setCurrentAccessToken(null);

            if (FacebookSdk.getClientToken() == null) {
                // Need to get access token
                String url = "https://graph.facebook.com/oauth/access_token?client_id=" + facebook.getApplicationId()
                        + "&client_secret=" + facebook.getApplicationSecret() + "&grant_type=client_credentials";

                // The response is JSON whose access_token value holds the application id and
                // client token joined by '|'.
                StringRequest request = new StringRequest(url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Got access token
                        try {
                            JSONObject json = new JSONObject(response);
                            _accessToken = json.optString("access_token");
                            // The split limit of 2 keeps any later '|' inside the second part;
                            // that second part becomes the SDK client token, so the next creation
                            // takes the stored-client-token branch and skips this request.
                            String[] parts = _accessToken.split("\\|", 2);
                            FacebookSdk.setClientToken(parts[1]);

                            // The loader starts from the callback, so no post request goes out
                            // before a token exists.
                            LoaderManager.getInstance(FacebookPostListFragment.this).initLoader(0, null, FacebookPostListFragment.this);
                        } catch (JSONException e) {
                            // On a parse failure no loader is started, so the list stays hidden
                            // with refreshing disabled.
                            Log.e(TAG, "Error parsing client access token: " + response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Error getting access token
                        Log.e(TAG, "Error getting client access token: " + error.getMessage(), error);
                    }
                }
                );

                // Tagging with the fragment lets onStop cancel this request with cancelAll(this)
                // if the fragment stops before it returns.
                request.setTag(this);
                _volleyProvider.getRequestQueue().add(request);
            } else {
                // Already have client token

                // Access token needed as parameter for graph request
                _accessToken = FacebookSdk.getApplicationId() + "|" + FacebookSdk.getClientToken();
                // Initialising the loader directly, because the token is already known.
                LoaderManager.getInstance(this).initLoader(0, null, this);
            }

        } else {
            // Cached access token
            _accessToken = accessToken.getToken();
            // A valid cached user token is used as it stands, with no network round trip before
            // loading.
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login results from LoginManager reach onSuccess, onCancel or onError only through this
        // forwarding to the callback manager.
        _facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both interfaces come from the same host; if either cast fails, the error is rethrown
        // with a message naming the required interfaces.
        try {
            _featureSupport = (FeatureSupportInterface) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FeatureSupportInterface and VolleyProvider");
        }

        Bundle args = getArguments();
        // Arguments are mandatory; newInstance always supplies them.
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
    }

    @Override
    public void onCancel() {
        // A cancelled publish login drops the pending post, so no reload follows.
        _refreshOnFacebookLogin = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created and registered in onCreate, before any onActivityResult can arrive, with this
        // fragment as the login callback.
        _facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(_facebookCallbackManager, this);
    }

    @Override
    public Loader<ArrayList<FacebookPost>> onCreateLoader(int i, Bundle bundle) {
        Log.d(TAG, "onCreateLoader: " + _feature.getName());
        // The loader is given the SDK's current token and not _accessToken; in the client-token
        // paths that current token was cleared to null above.
        return new FacebookPostLoader(getActivity(), _feature.getHandles(), AccessToken.getCurrentAccessToken(),
                _feature.getLimit());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inside a scroller there is no view at all, leaving _postButton, _title and
        // _swipeRefreshLayout null.
        if (_isInScroller) {
            return null;
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }

        // Consume touches on the content view
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        _postButton = view.findViewById(R.id.post_button);
        _postButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPostButtonClick();
            }
        });
        _title = view.findViewById(R.id.title_text);

        FeatureColors colors = _feature.getColors();
        int foregroundColor = colors.getForeground();
        int backgroundColor = colors.getBackground();

        if (_feature.showTitle()) {
            // Set title text
            _title.setBackgroundColor(colors.getTitleBackground());
            _title.setTextColor(colors.getTitleText());
            _title.setText(_feature.getName());

            // For example, titleAlignStart true gives BOTTOM|START, otherwise
            // BOTTOM|CENTER_HORIZONTAL.
            int alignment = Gravity.BOTTOM | (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL);
            _title.setGravity(alignment);

        } else {
            _title.setVisibility(View.GONE);
        }

        if (_feature.hasPosting()) {
            // Set button foreground color
            _postButton.setTextColor(foregroundColor);

            // Set color of drawable icon
            Drawable icon = _postButton.getCompoundDrawables()[0];
            if (icon != null) {
                icon.setColorFilter(_feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            _postButton.setVisibility(View.GONE);
        }

        Resources resources = getResources();

        // Set divider
        ListView listView = view.findViewById(android.R.id.list);
        // Dividers are drawn in the feature's foreground color with no image, sized from the
        // separator_height dimension.
        listView.setDivider(FeatureColors.createDividerDrawable(resources, foregroundColor, FeatureColors.ImagePosition.NONE));
        listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.separator_height));

        // Wrap the inflated content in a swipe refresh layout
        SwipeRefreshLayout refreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        refreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Kept so onLoadFinished and onSuccess can stop, start or re-enable the spinner.
        _swipeRefreshLayout = refreshLayout;
        refreshLayout.setOnRefreshListener(this);

        refreshLayout.setBackgroundColor(backgroundColor);

        // Set progress spinner colors
        refreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(),
                colors.getButtonPressed(), foregroundColor);

        return refreshLayout;
    }

    @Override
    public void onError(FacebookException error) {
        // A failed login, like a cancelled one, abandons the pending post.
        _refreshOnFacebookLogin = false;
        Log.e(TAG, "Exception opening Facebook session: " + error.getMessage(), error);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        // The ListView position maps directly onto the adapter, and the chosen post opens in a
        // FacebookPostFragment shown by the host.
        FacebookPost post = _adapter.getItem(position);
        Log.d(TAG, "onListItemClick: " + post.getId());

        FacebookPostFragment fragment = FacebookPostFragment.newInstance(_feature, post);
        _featureSupport.showFeatureContentFragment(this, _feature, _feature.getContentDisplayType(), fragment);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<FacebookPost>> loader) {
        Log.d(TAG, "onLoaderReset: " + _feature.getName());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<FacebookPost>> loader, ArrayList<FacebookPost> data) {
        if (_isInScroller && _readyListener != null) {
            // The listener is told before the data is replaced, so it still sees the old adapter
            // contents at this point.
            _readyListener.onListFeatureWillReload(this, _feature, _adapter);
        }

        _adapter.setData(data);

        // Cache handle info
        _handleInfoMap = ((FacebookPostLoader) loader).getHandleInfoMap();

        // Cache handle names for posting (use the handle itself when no info is present)
        List<String> handles = _feature.getHandles();
        // For example, handles ["a", "b"] with info only for "a" named "A" give choices ["A",
        // "b"].
        _handleChoices = new String[handles.size()];
        for (int i = 0; i < _handleChoices.length; i++) {
            FacebookPostLoader.FacebookHandleInfo info = _handleInfoMap.get(handles.get(i));
            _handleChoices[i] = (info != null) ? info.name : handles.get(i);
        }

        if (!_isInScroller) {
            // Stops the spinner from a pull or login reload and re-enables pulling, which was
            // disabled before the first load.
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);

            // Animates the list in only while resumed; otherwise it is shown without animation.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }

            if (_doPostOnLoad) {
                // The flag is cleared before the call, so later refreshes do not reopen the post
                // dialog.
                _doPostOnLoad = false;
                onPostButtonClick();
            }
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void onRefresh() {
        // Restarting discards the previous results and loads again; onLoadFinished then runs once
        // more with the new data.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the pending token request tagged in onActivityCreated, so its listener does not
        // run after the fragment stops.
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        // A user token from login replaces the one used in thumbnail URLs.
        if (accessToken != null) {
            _accessToken = accessToken.getToken();
        }

        // Only a login started from the post button reloads: the spinner shows, the loader
        // restarts and onLoadFinished then calls onPostButtonClick via _doPostOnLoad.
        if (_refreshOnFacebookLogin) {
            _refreshOnFacebookLogin = false;
            _doPostOnLoad = true;
            _swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    public final void doPost(final String handle) {
        // A handle without loaded info is ignored silently, with no dialog.
        FacebookPostLoader.FacebookHandleInfo info = _handleInfoMap.get(handle);
        if (info == null) {
            return;
        }

        // Handles whose info forbids posting get an alert naming the handle instead of an input
        // dialog.
        if (!info.canPost) {
            // Item can't be posted to
            AlertDialogFragment.newInstance(getString(R.string.msg_hndl_post_unavailable, info.name), false)
                    .show(getChildFragmentManager(), "alert");
            return;
        }

        TextDialogFragment inputFragment = TextDialogFragment.newInstance(getString(R.string.title_hndl_wall, info.name));
        inputFragment.setListener(new TextDialogFragment.TextDialogFragmentListener() {
            @Override
            public void onTextDialogComplete(TextDialogFragment dialog, String text) {
                // Empty text is not sent, which matches a cancel.
                if (!TextUtils.isEmpty(text)) {
                    postFacebookMessage(handle, text);
                }
            }

            @Override
            public void onTextDialogCancelled(TextDialogFragment dialog) {
            }
        });
        inputFragment.show(getChildFragmentManager(), "input");
    }

    /**
     * Called when post button clicked
     */
    public final void onPostButtonClick() {
        // Nothing to offer before the first load or when the feature lists no handles.
        if (_handleChoices == null || _handleChoices.length == 0) {
            return;
        }

        AccessToken token = AccessToken.getCurrentAccessToken();
        // Posting needs a current, unexpired user token carrying publish_actions; after the
        // client-token paths the current token is null, so they always take the login branch.
        if (token != null && !token.isExpired() && token.getPermissions().contains("publish_actions")) {
            // Can post
            if (_handleChoices.length > 1) {
                // Show choice dialog
                ListDialogFragment listFragment = ListDialogFragment.newInstance(R.string.title_dialog_post_hndl,
                        _handleChoices, true);

                listFragment.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {
                    @Override
                    public void onListItemSelected(ListDialogFragment dialog, int position) {
                        // The position indexes the handle list directly because _handleChoices was
                        // built in the same order.
                        doPost(_feature.getHandles().get(position));
                    }
                });
                listFragment.show(getChildFragmentManager(), "list");
            } else {
                // A single handle is posted to without showing a choice.
                doPost(_feature.getHandles().get(0));
            }

        } else {
            // Need permission to post
            _refreshOnFacebookLogin = true;

            // The result returns through onActivityResult and the callback manager to onSuccess,
            // onCancel or onError.
            LoginManager.getInstance().logInWithPublishPermissions(this, Collections.singleton("publish_actions"));
        }
    }

    /**
     * Post a message to a Facebook page
     * @param handle A {@link FacebookPostLoader.FacebookHandleInfo Facebook handle} on which to post the message
     * @param message The message to post
     */
    private void postFacebookMessage(String handle, String message) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", message);

            // Posts to the handle's feed edge with a single message field, using the current user
            // token that onPostButtonClick required.
            GraphRequest postMessageRequest = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "/" + handle + "/feed",
                    jsonObject, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // Despite its name this holds either the failure text or the success text; one
                    // alert is shown in both cases.
                    int errorId;
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        // Error posting
                        Log.e(TAG, "Error posting: " + error.getErrorMessage());
                        errorId = R.string.err_post;
                    } else {
                        // Posted successfully
                        errorId = R.string.msg_post_success;
                    }

                    AlertDialogFragment.newInstance(errorId, false)
                            .show(getChildFragmentManager(), "alert");
                }
            });
            // Runs off the caller's thread; the callback above fires later with the result.
            postMessageRequest.executeAsync();

        } catch (JSONException e) {
            Log.e(TAG, "Exception creating JSON with Facebook message: " + e.getMessage(), e);
        }
    }

    /**
     * Caches a list row's child views in the row's tag so recycled rows skip the lookups and the
     * coloring.
     */
    public static class Holder {
        public NetworkImageView userImage;
        public NetworkImageView postImage;
        public TextView userName;
        public TextView date;
        public TextView message;
        public TextView likes;
        public TextView comments;

        public static Holder get(View view, FacebookPosts feature) {
            Holder holder;

            // A recycled row already carries its Holder, so the lookups and colors below run once
            // per inflated row.
            if (view.getTag() instanceof Holder) {
                holder = (Holder) view.getTag();

            } else {
                holder = new Holder();

                ColorableImageButton logoButton = view.findViewById(R.id.facebook_button);
                // The logo button is made non-focusable so it does not take focus away from the
                // row and block item clicks.
                logoButton.setFocusable(false);
                holder.userImage = view.findViewById(R.id.user_image);
                holder.postImage = view.findViewById(R.id.post_image);
                holder.userName = view.findViewById(R.id.user_name);
                holder.date = view.findViewById(R.id.date);
                holder.message = view.findViewById(R.id.message);
                holder.likes = view.findViewById(R.id.likes);
                holder.comments = view.findViewById(R.id.comments);

                int textColor = feature.getColors().getForeground();

                // Set foreground color of views
                logoButton.setColorFilter(feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
                holder.userName.setTextColor(textColor);
                holder.date.setTextColor(textColor);
                holder.message.setTextColor(textColor);
                holder.likes.setTextColor(textColor);
                holder.comments.setTextColor(textColor);

                view.setTag(holder);
            }

            return holder;
        }
    }

    public class FacebookPostAdapter extends ArrayAdapter<FacebookPost> implements DateAdapterInterface {
        public final LayoutInflater _inflater;
        public final String _userImageUrlFormat;

        public FacebookPostAdapter() {
            // Resource 0 is passed because getView inflates its own row layout instead of relying
            // on ArrayAdapter's.
            super(requireContext(), 0);

            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The format gets the post's user id and the URL-encoded access token, in that order,
            // in getView.
            _userImageUrlFormat = getString(R.string.facebook_thumbnail_format);
        }

        @NonNull
        @Override
        public View getView(int position, View view, @NonNull ViewGroup parent) {
            // Only a null view is inflated; otherwise the recycled row is rebound below.
            if (view == null) {
                view = _inflater.inflate(R.layout.list_item_facebook, parent, false);
            }

            // Bind data to view
            FacebookPost post = getItem(position);

            // Cache the views
            Holder holder = Holder.get(view, _feature);
            // the app token's '|' may not stand bare in a URL
            holder.userImage.setImageUrl(String.format(Locale.US, _userImageUrlFormat, post.getUserId(), Uri.encode(_accessToken)),
                    _volleyProvider.getImageLoader());
            if (!TextUtils.isEmpty(post.getPicture())) {
                holder.postImage.setVisibility(View.VISIBLE);
                holder.postImage.setImageUrl(post.getPicture(), _volleyProvider.getImageLoader());
            } else {
                holder.postImage.setVisibility(View.GONE);
            }

            holder.userName.setText(post.getUserName());

            // Format date
            Date date = post.getDate();
            // Elapsed milliseconds pick the label: 45000 gives "45s", 90000 gives "1m", 7200000
            // gives "2h". A date in the future yields a negative value that lands in the seconds
            // branch.
            long time = System.currentTimeMillis() - date.getTime();
            String dateStr;

            if (time < 60000) {
                // Less than a minute
                dateStr = String.format(DEFAULT_LOCALE, "%ds", time / 1000);

            } else if (time < 3600000) {
                // Less than an hour
                dateStr = String.format(DEFAULT_LOCALE, "%dm", time / 60000);

            } else if (time < 86400000) {
                // Less than a day
                dateStr = String.format(DEFAULT_LOCALE, "%dh", time / 3600000);

            } else {
                // More than a day old
                String yearStr = YEAR_FORMAT.format(date);
                dateStr = DATE_FORMAT.format(date);
                String currentYearStr = YEAR_FORMAT.format(new Date());
                if (!yearStr.equals(currentYearStr)) {
                    dateStr += " " + yearStr;
                }
            }

            holder.date.setText(dateStr);
            holder.message.setText(post.getMessage());

            Resources resources = getResources();

            int numLikes = post.getNumLikes();
            TextView likes = holder.likes;
            if (numLikes == 0) {
                // INVISIBLE rather than GONE keeps the row's layout the same whether or not there
                // are likes.
                likes.setVisibility(View.INVISIBLE);
            } else {
                likes.setVisibility(View.VISIBLE);
                // The count serves both to choose the plural form and as the format argument.
                likes.setText(resources.getQuantityString(R.plurals.txt_num_fb_likes, numLikes, numLikes));
            }

            int numComments = post.getNumComments();
            TextView comments = holder.comments;
            if (numComments == 0) {
                comments.setVisibility(View.INVISIBLE);
            } else {
                comments.setVisibility(View.VISIBLE);
                comments.setText(resources.getQuantityString(R.plurals.txt_num_fb_comments, numComments, numComments));
            }

            return view;
        }

        @Override
        public Date getDateForItem(int position) {
            // Exposes each post's date to DateAdapterInterface users by adapter position.
            return getItem(position).getDate();
        }

        /**
         * Sets data (truncating to {@link FacebookPosts feature}'s limit, if limit is specified)
         * @param posts Facebook posts
         */
        public void setData(List<FacebookPost> posts) {
            // Clearing first means null input leaves an empty list. A limit of 0 means no limit;
            // with limit 5 and 8 posts, only the first 5 are added.
            clear();
            if (posts != null) {
                int limit = _feature.getLimit();
                if (limit != 0 && posts.size() > limit) {
                    // Set with limit
                    for (int i = 0; i < limit; i++) {
                        add(posts.get(i));
                    }
                } else {
                    // No limit
                    addAll(posts);
                }
            }
        }
    }

    /**
     * Decides when a pull may start refreshing, since the refresh layout wraps the whole content
     * view rather than the list itself.
     */
    public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            // Asks the ListView directly: scrolling up (direction -1) is reported as possible only
            // while the list is visible and not at its top, so a pull refreshes only from the top
            // of a visible list.
            final ListView listView = getListView();

            return listView.getVisibility() == View.VISIBLE && listView.canScrollVertically(-1);
        }
    }
}
