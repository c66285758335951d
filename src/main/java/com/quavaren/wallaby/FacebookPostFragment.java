/*
 * Shows a single social post with its comments, inside a scrolling view coloured from the feature
 * that owns the post. The feature and post come in through the arguments built by newInstance.
 * onCreateView fills the header, message, content preview, counts and comment list from them.
 * Graph requests then add the viewer's id, a full-size photo source and fresh comments. Like,
 * comment and delete actions go through performPublishAction, which can park the action in
 * _onLoginRunnable until login finishes. Every successful write calls reloadComments, which
 * refills _comments and rebuilds the views through addCommentViews.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.quavaren.wallaby.feature.FeatureColors;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the click listener for the content views, for link spans in the message text,
 * and for the result of the publish-permission login.
 */
public class FacebookPostFragment extends Fragment implements View.OnClickListener,
        RichTextUtils.CustomUrlSpan.OnCustomUrlSpanClickListener, FacebookCallback<LoginResult> {
    /**
     * The pattern yields text such as "March 5 at 3:07PM" in an English locale. The locale is
     * fixed when the class loads. The same formatter is used for the post date and for every
     * comment date.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d 'at' h:mma",
            Locale.getDefault());

    /**
     * All view fields are null until onCreateView assigns them. setUserFacebookId and the request
     * callbacks write to them, so they must not run before the view exists.
     */
    public NetworkImageView _userImage;
    public TextView _title;
    public TextView _date;
    public TextView _message;
    public NetworkImageView _contentImage;
    public TextView _caption;
    public View _contentContainer;
    public TextView _contentText;
    public TextView _contentInfoButton;
    public TextView _likes;
    public TextView _shares;
    public Button _likeButton;
    public Button _commentButton;
    public Button _shareButton;
    public ViewGroup _commentContainer;
    public EditText _commentField;
    public Button _postButton;

    /**
     * Both are read from the arguments in onCreateView. _feature is used without a null check, so
     * the arguments must carry it.
     */
    public FacebookPosts _feature;
    public FacebookPost _post;
    /**
     * Starts as the post's own comment list. reloadComments clears and refills this same object
     * rather than assigning a new list.
     */
    public List<FacebookPost.Comment> _comments;
    /**
     * Null until saved state or a Graph "me" request supplies it. A new non-null value triggers a
     * comment reload.
     */
    public String _userFacebookId;
    /**
     * Holds the user's token while a current, unexpired token exists, and otherwise the app id and
     * client token joined by '|'. onSuccess replaces it after login. Profile image URLs built
     * later use whatever value it holds at that time.
     */
    public String _accessTokenString;
    public VolleyProvider _volleyProvider;

    /**
     * The format is read once from a string resource and reused for every comment avatar, with the
     * same argument order as the post avatar.
     */
    public String _userImageUrlFormat;
    /**
     * Set only by the photo lookup in onCreateView. Once set, onClick opens this URL directly and
     * skips a second lookup.
     */
    public String _pictureSource;
    /**
     * Login results reach onSuccess, onError or onCancel only because onActivityResult forwards
     * every result to this manager.
     */
    public CallbackManager _facebookCallbackManager;
    /**
     * The action waiting for login. onSuccess runs it once, and onSuccess, onCancel and onError
     * each clear it. A later call to performPublishAction replaces an action that is still
     * waiting.
     */
    public Runnable _onLoginRunnable;

    /**
     * Runs the action at once only when the current token is live, the viewer's id is known, and
     * the token holds publish_actions. If the token is live but the id is unknown, an async "me"
     * request records the id, and control still falls through to the login below. With no token,
     * an expired token or a missing permission, the action is stored and login starts. After
     * login, onSuccess runs it.
     */
    public static void performPublishAction(final FacebookPostFragment fragment, Runnable runnable) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            if (fragment._userFacebookId == null) {
                GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.e("FacebookPostFragment", "Error getting user info: " +
                                    error.getErrorMessage());
                        } else {
                            // optString gives an empty string when the response has no id.
                            // setUserFacebookId treats that as a new non-null id.
                            fragment.setUserFacebookId(object.optString("id"));
                        }
                    }
                }).executeAsync();
            } else if (accessToken.getPermissions().contains("publish_actions")) {
                runnable.run();
                return;
            }
        }
        // Log in and request publish permission, running the action once logged in
        fragment._onLoginRunnable = runnable;
        // Passing the fragment sends the login result back through this fragment's
        // onActivityResult.
        LoginManager.getInstance().logInWithPublishPermissions(fragment,
                Collections.singleton("publish_actions"));
    }

    /**
     * Stores the feature and post under fixed keys, which onCreateView reads back. A fragment
     * created without these arguments throws when its view is created.
     */
    public static FacebookPostFragment newInstance(FacebookPosts feature, FacebookPost post) {
        FacebookPostFragment f = new FacebookPostFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putParcelable("com.quavaren.wallaby.POST", post);
        f.setArguments(args);
        return f;
    }

    /**
     * Takes the viewer id from the first source that has one: the field already set on this
     * instance, then saved state, then an async "me" request. Each source ends in
     * setUserFacebookId, which also sets the like button for the new view. The request path checks
     * only that a token exists, not whether it has expired.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (_userFacebookId != null) {
            // Passing the id it already holds does not reload comments, but it reapplies the liked
            // state to the newly inflated button and count.
            setUserFacebookId(_userFacebookId);
        } else if (savedInstanceState != null
                && savedInstanceState.containsKey("com.quavaren.wallaby.USER_ID")) {
            setUserFacebookId(savedInstanceState.getString("com.quavaren.wallaby.USER_ID"));
        } else {
            // Make a graph request if we're already logged in
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                GraphRequest meRequest = GraphRequest.newMeRequest(accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                FacebookRequestError error = response.getError();
                                if (error != null) {
                                    Log.e("FacebookPostFragment", "Error getting user info: " +
                                            error.getErrorMessage());
                                } else {
                                    String id = object.optString("id");
                                    setUserFacebookId(id);
                                }
                            }
                        });
                meRequest.executeAsync();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the login started in performPublishAction would never report
        // back, and any pending action would never run.
        _facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must provide the image loader used for every avatar and content image. Any
            // other host fails at attach time.
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement VolleyProvider and FeatureSupportInterface");
        }
    }

    @Override
    public void onCancel() {
        // Drops the pending action so a later, unrelated login does not run it.
        _onLoginRunnable = null;
    }

    /**
     * The content image, caption, content text and info button all lead here, and the choice
     * depends on the post type, not on which view was tapped. A video plays its source in the
     * in-app player, or opens its link when there is no source. A photo opens the cached full-size
     * source, then the result of a Graph lookup, and finally the post's best picture. Any other
     * post opens its link.
     */
    @Override
    public void onClick(View v) {
        if (_post.isVideo()) {
            String source = _post.getSource();
            if (TextUtils.isEmpty(source)) {
                openUrl(_post.getLink());
            } else {
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.setData(Uri.parse(source));
                startActivity(intent);
            }
        } else if (_post.isPhoto()) {
            if (!TextUtils.isEmpty(_pictureSource)) {
                showPicture(_pictureSource);
            } else {
                String objectId = _post.getObjectId();
                if (TextUtils.isEmpty(objectId)) {
                    showPicture(_post.getBestPicture());
                } else {
                    // A null method means a GET of the photo object. The current token may be null
                    // here.
                    GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                            "/" + objectId, null, null, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                Log.w("FacebookPostFragment", "Error getting photo object: "
                                        + error.getErrorMessage());
                                // The isResumed checks keep the viewer from starting after the
                                // user has left this screen. On an error, the post's own best
                                // picture is shown instead.
                                if (isResumed()) {
                                    showPicture(_post.getBestPicture());
                                }
                            } else {
                                if (isResumed()) {
                                    JSONObject json = response.getJSONObject();
                                    String source = json.optString("source");
                                    if (TextUtils.isEmpty(source)) {
                                        showPicture(_post.getBestPicture());
                                    } else {
                                        showPicture(source);
                                    }
                                }
                            }
                        }
                    });
                    request.executeAsync();
                }
            }
        } else {
            openUrl(_post.getLink());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // The layout's root must be a ScrollView whose first child holds the content, because
        // getChildAt(0) is used below.
        ScrollView root = (ScrollView) inflater.inflate(R.layout.fragment_facebook_post,
                container, false);

        View rootContent = root.getChildAt(0);
        // On touch down the content asks for focus, and on touch up it performs a click. Returning
        // false lets the same events carry on to the child views and the ScrollView.
        rootContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.requestFocusFromTouch();
                        break;
                    case MotionEvent.ACTION_UP:
                        v.performClick();
                        break;
                }
                return false;
            }
        });

        _userImage = (NetworkImageView) root.findViewById(R.id.user_image);
        _title = (TextView) root.findViewById(R.id.title);
        _date = (TextView) root.findViewById(R.id.date);
        _message = (TextView) root.findViewById(R.id.message);
        _contentImage = (NetworkImageView) root.findViewById(R.id.content_image);
        _caption = (TextView) root.findViewById(R.id.caption);
        _contentContainer = root.findViewById(R.id.content_container);
        _contentText = (TextView) root.findViewById(R.id.content_text);
        _contentInfoButton = (TextView) root.findViewById(R.id.content_info_button);
        _likes = (TextView) root.findViewById(R.id.likes);
        _shares = (TextView) root.findViewById(R.id.shares);

        // Buttons
        _likeButton = (Button) root.findViewById(R.id.like);
        _commentButton = (Button) root.findViewById(R.id.comment);
        _shareButton = (Button) root.findViewById(R.id.share);

        // Comments
        _commentContainer = (ViewGroup) root.findViewById(R.id.comment_container);
        _commentField = (EditText) root.findViewById(R.id.comment_field);
        _postButton = (Button) root.findViewById(R.id.post);

        // These four views share the fragment's onClick, so a tap on any of them gives the same
        // result for a given post.
        _contentImage.setOnClickListener(this);
        _caption.setOnClickListener(this);
        _contentText.setOnClickListener(this);
        _contentInfoButton.setOnClickListener(this);
        // Like, comment and post all need publish permission, so they go through
        // performPublishAction. Share opens the post outside the app and needs no permission.
        _likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performPublishAction(FacebookPostFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        like();
                    }
                });
            }
        });
        _commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment button only moves focus to the field. Sending happens through the
                // post button.
                performPublishAction(FacebookPostFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        _commentField.requestFocus();
                    }
                });
            }
        });
        _shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPostExternal();
            }
        });
        _postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performPublishAction(FacebookPostFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        postComment();
                    }
                });
            }
        });

        Bundle args = getArguments();
        // The arguments from newInstance are required. Without them the view is never built.
        if (args == null) {
            throw new IllegalArgumentException("Missing arguments");
        }

        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _post = args.getParcelable("com.quavaren.wallaby.POST");

        // A null post yields an empty list. The code further down reads the post without checking
        // for null.
        _comments = _post != null
                ? _post.getComments()
                : Collections.<FacebookPost.Comment>emptyList();

        // Color
        FeatureColors colors = _feature.getColors();
        // One foreground colour is applied to every listed text view. The button text tint and
        // background are set together, and only when the feature supplies a tint.
        root.setBackgroundColor(colors.getBackground());
        int foregroundColor = colors.getForeground();
        TextView[] foregroundSet = {
                _title, _date, _message, _caption, _contentText, _contentInfoButton, _likes, _shares, _commentField
        };
        for (TextView view : foregroundSet) {
            view.setTextColor(foregroundColor);
        }

        // Colors on buttons
        Button[] colorableButtons = { _likeButton, _commentButton, _shareButton, _postButton };
        ColorStateList tint = colors.getButtonText();
        if (tint != null) {
            for (Button b : colorableButtons) {
                b.setTextColor(tint);
                b.setBackground(colors.getButtonBackgroundDrawable());
            }
        }

        // The manager is created and registered once per fragment instance. A view rebuilt on the
        // same instance reuses it and does not register a second callback.
        if (_facebookCallbackManager == null) {
            _facebookCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(_facebookCallbackManager, this);
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // With no live user token, the app token string is used for image URLs. The local variable
        // is set to null so the photo request below sends no user token.
        if (accessToken == null || accessToken.isExpired()) {
            accessToken = null;
            _accessTokenString = FacebookSdk.getApplicationId() + "|" + FacebookSdk.getClientToken();
        } else {
            _accessTokenString = accessToken.getToken();
        }

        // Profile picture
        _userImageUrlFormat = getString(R.string.facebook_user_image);
        // The format receives the user id first and the token second, in that order. For example,
        // a user "42" with token "t" fills the format's two slots with "42" and "t". The token is
        // encoded, as the app token's '|' may not stand bare in a URL.
        String url = String.format(Locale.US, _userImageUrlFormat, _post.getUserId(), Uri.encode(_accessTokenString));
        _userImage.setImageUrl(url, _volleyProvider.getImageLoader());

        // Title
        SpannableString title = new SpannableString(_post.getStory());
        if (!TextUtils.isEmpty(title)) {
            List<FacebookPost.StoryTag> tags = _post.getStoryTags();
            for (FacebookPost.StoryTag tag : tags) {
                title.setSpan(new StyleSpan(Typeface.BOLD), tag.offset, tag.offset + tag.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            title = new SpannableString(_post.getUserName());
            title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        _title.setText(title);

        // Date
        Date date = _post.getDate();
        // Anything under 60,000 ms shows the fixed "seconds" string. For example, a post from 45 s
        // ago shows it, and one from 2 minutes ago gets the formatted date. A date in the future
        // gives a negative value, which also falls under the threshold.
        long elapsed = System.currentTimeMillis() - date.getTime();
        if (elapsed < 60 * 1000) {
            _date.setText(R.string.facebook_date_time_seconds);
        } else {
            _date.setText(DATE_FORMAT.format(_post.getDate()));
        }

        // Message
        if (!TextUtils.equals(title, _post.getMessage())) {
            _message.setText(_post.getMessage());
            CharSequence linkText = _message.getText();
            // Plain URL spans are swapped for custom spans, so a tapped link reaches onClick(View,
            // String) and is routed through openUrl.
            if (linkText instanceof Spanned) {
                RichTextUtils.CustomUrlSpanConverter converter = new RichTextUtils.CustomUrlSpanConverter(this);
                linkText = RichTextUtils.replaceAll((Spanned) linkText, URLSpan.class, converter);
                _message.setText(linkText);
            }
        }

        // Content image
        int borderColor = FeatureColors.createBorderColor(_feature.getColors().getForeground());
        // The border colour comes from the foreground colour and is multiplied into the
        // container's existing background.
        _contentContainer.getBackground().setColorFilter(borderColor, PorterDuff.Mode.MULTIPLY);
        String picUrl = _post.getPicture();
        // A post with a picture shows the full picture when there is one, and the thumbnail
        // otherwise. Its caption is shown if present, and the text and info views are hidden.
        if (!TextUtils.isEmpty(picUrl)) {
            String fullPicUrl = _post.getFullPicture();
            if (!TextUtils.isEmpty(fullPicUrl)) {
                _contentImage.setImageUrl(fullPicUrl, _volleyProvider.getImageLoader());
            } else {
                _contentImage.setImageUrl(picUrl, _volleyProvider.getImageLoader());
            }

            String caption = _post.getCaption();
            if (TextUtils.isEmpty(caption)) {
                _caption.setVisibility(View.GONE);
            } else {
                _caption.setText(caption);
            }
            _contentText.setVisibility(View.GONE);

            _contentInfoButton.setVisibility(View.GONE);

            // For photos, use Graph API to get JSON object, which gives full-size image source
            if (_post.isPhoto()) {
                String objectId = _post.getObjectId();
                if (!TextUtils.isEmpty(objectId)) {
                    GraphRequest request = new GraphRequest(accessToken, "/" + objectId, null,
                            null, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                Log.e("FacebookPostFragment", "Error getting photo object: "
                                        + error.getErrorMessage());
                            } else {
                                if (isResumed()) {
                                    JSONObject json = response.getJSONObject();
                                    String source = json.optString("source");
                                    if (!TextUtils.isEmpty(source)) {
                                        _contentImage.setImageUrl(source, _volleyProvider.getImageLoader());
                                        _pictureSource = source;
                                    }
                                }
                            }
                        }
                    });
                    request.executeAsync();
                }
            }
        } else if (_post.isEvent()) {
            // An event shows only its name. The image and caption are hidden, and the info button
            // keeps its inflated visibility.
            String content = _post.getName();
            if (TextUtils.isEmpty(content)) {
                _contentText.setVisibility(View.GONE);
            } else {
                _contentText.setText(content);
            }
            _contentImage.setVisibility(View.GONE);
            _caption.setVisibility(View.GONE);
        } else {
            String caption = _post.getCaption();
            if (TextUtils.isEmpty(caption)) {
                _caption.setVisibility(View.GONE);
                // INVISIBLE keeps the empty container's space in the layout, where GONE would have
                // removed it.
                _contentContainer.setVisibility(View.INVISIBLE);
            } else {
                _caption.setText(caption);
            }
            _contentImage.setVisibility(View.GONE);
            _contentText.setVisibility(View.GONE);
            _contentInfoButton.setVisibility(View.GONE);
        }

        // Likes and shares
        Resources res = getResources();
        // A count of zero or less hides its line. Otherwise the plural resource is chosen by the
        // count and also receives it as its argument, so 3 gives the plural form for 3 with 3
        // filled in. The result is parsed as HTML.
        int likes = _post.getNumLikes();
        if (likes > 0) {
            _likes.setText(Html.fromHtml(res.getQuantityString(R.plurals.facebook_likes, likes, likes)));
        } else {
            _likes.setVisibility(View.GONE);
        }
        int shares = _post.getNumShares();
        if (shares > 0) {
            _shares.setText(Html.fromHtml(res.getQuantityString(R.plurals.facebook_shares, shares, shares)));
        } else {
            _shares.setVisibility(View.GONE);
        }

        // The comment list is built with the token string chosen above for its avatar URLs.
        addCommentViews(inflater, container, _accessTokenString);

        return root;
    }

    /**
     * With comments, the container is cleared and one inflated block per comment is added. Each
     * block gets a divider, an avatar, a name, the message and a date, all in the feature's
     * colours. With no comments, a container holding exactly one TextView keeps it and only
     * recolours it, and any other content is removed. The container argument is used only for
     * layout parameters during inflation, and blocks are attached to _commentContainer.
     */
    public final void addCommentViews(LayoutInflater inflater, ViewGroup container, String accessToken) {
        FeatureColors colors = _feature.getColors();
        int foreground = colors.getForeground();

        if (_comments.size() > 0) {
            int dividerColor = FeatureColors.createBorderColor(foreground);
            _commentContainer.removeAllViews();
            ImageLoader imageLoader = _volleyProvider.getImageLoader();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            for (FacebookPost.Comment comment : _comments) {
                // One handler per comment is shared by the avatar and the name, and both open that
                // commenter's profile.
                CommentClickHandler clickHandler = new CommentClickHandler(comment);

                View block = inflater.inflate(R.layout.comment, container, false);
                View divider = block.findViewById(R.id.divider);
                divider.setBackgroundColor(dividerColor);

                NetworkImageView user = (NetworkImageView) block.findViewById(R.id.user);
                // Uses the same two-slot format as the post avatar: the comment's user id first,
                // then the encoded token.
                String url = String.format(Locale.US, _userImageUrlFormat, comment.userId, Uri.encode(accessToken));
                user.setImageUrl(url, imageLoader);
                user.setOnClickListener(clickHandler);
                ColorableImageButton remove = (ColorableImageButton)
                        block.findViewById(R.id.remove_button);
                // The remove button shows only when the comment's canRemove flag is set, and
                // tapping it asks for confirmation first.
                if (comment.canRemove) {
                    remove.setColors(colors);
                    remove.setOnClickListener(new CommentRemoveClickHandler(comment));
                } else {
                    remove.setVisibility(View.GONE);
                }

                TextView name = (TextView) block.findViewById(R.id.name);
                name.setTextColor(foreground);
                name.setText(comment.userName);
                name.setOnClickListener(clickHandler);
                TextView message = (TextView) block.findViewById(R.id.comment_message);
                message.setTextColor(foreground);
                message.setText(comment.message);
                TextView date = (TextView) block.findViewById(R.id.comment_date);
                date.setTextColor(foreground);
                // Comment dates always use the full format, with no "seconds" case as the post
                // date has.
                date.setText(DATE_FORMAT.format(comment.date));

                _commentContainer.addView(block, params);
            }
        } else {
            if (_commentContainer.getChildCount() == 1 && _commentContainer.getChildAt(0) instanceof TextView) {
                TextView text = (TextView) _commentContainer.getChildAt(0);
                text.setTextColor(foreground);
            } else {
                _commentContainer.removeAllViews();
            }
        }


    }

    @Override
    public void onError(FacebookException error) {
        // Clears the pending action, so a failed login does not leave it to run after a later
        // success.
        _onLoginRunnable = null;
        Log.e("FacebookPostFragment", "Error logging in to Facebook with publish permission: "
                + error.getMessage(), error);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_userFacebookId != null) {
            // Restoring the id from here lets onActivityCreated skip the network request after the
            // fragment is recreated.
            outState.putString("com.quavaren.wallaby.USER_ID", _userFacebookId);
        }
    }

    public final void openPostExternal() {
        String target = _post.getLink();
        if (TextUtils.isEmpty(target)) {
            target = "https://www.facebook.com/" + _post.getId();
        } else if (target.startsWith("/")) {
            target = "https://www.facebook.com" + target;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openUrl(target);
        }
    }

    /**
     * Empty input does nothing, and a relative path gets the site prefix. Mail links open a send
     * intent and phone links open the dialler. Anything else is routed by the MIME type inferred
     * from the URL's file extension. For example, ".mp3" gives an audio type and a typed VIEW
     * intent. A video type opens the in-app player. No extension, or any other type, opens the
     * in-app web view in the feature's colours.
     */
    public final void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (url.startsWith("/")) {
            url = "https://www.facebook.com" + url;
        }

        if (MailTo.isMailTo(url)) {
            MailTo mailTo = MailTo.parse(url);
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The To and CC fields are added only when the link has them. The body and subject are
            // added even when they are null.
            if (mailTo.getTo() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
            }
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            if (mailTo.getCc() != null) {
                intent.putExtra(Intent.EXTRA_CC, new String[]{ mailTo.getCc() });
            }
            intent.setType("message/rfc822");

            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                // do nothing
            }
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                // do nothing
            }
        } else {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // A URL with no recognisable extension maps to no MIME type, so it ends up in the
            // in-app web view.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            String mimeType = mime.getMimeTypeFromExtension(extension);

            if (mimeType != null && mimeType.startsWith("video/")) {
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else if (mimeType != null && mimeType.startsWith("audio/")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(mimeType));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // do nothing
                }
            } else {
                FeatureColors colors = _feature.getColors();
                Intent intent = FragmentContainerActivity.createIntent(getActivity(),
                        WebLinkFragment.class.getName(),
                        WebLinkFragment.createArguments(url, colors.getBackground(),
                                colors.getForeground())
                );
                startActivity(intent);
            }
        }
    }

    /**
     * The button's selected state means the viewer has already liked the post, and it picks both
     * the label update and the request. When selected, the count shown is the post count minus
     * one, and 1 becomes the "no likes" string. When not selected, the post count is shown
     * unchanged if above zero. The request is a DELETE when selected and a POST otherwise. This
     * method does not change the button's selected state or its label. A successful request
     * reloads the comments.
     */
    private void like() {
        int likes;
        if (_likeButton.isSelected()) {
            likes = _post.getNumLikes();
            likes--;
            if (likes == 0) {
                _likes.setText(R.string.facebook_no_likes);
            } else {
                _likes.setText(Html.fromHtml(getResources().getQuantityString(R.plurals.facebook_likes, likes, likes)));
            }
        } else {
            likes = _post.getNumLikes();
            if (likes > 0) {
                _likes.setVisibility(View.VISIBLE);
                _likes.setText(Html.fromHtml(getResources().getQuantityString(R.plurals.facebook_likes, likes, likes)));
            }
        }

        Bundle params = new Bundle(1);
        params.putString("fields", "id");
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/" + _post.getId() + "/likes", params,
                _likeButton.isSelected() ? HttpMethod.DELETE : HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.e("FacebookPostFragment", "Error posting like: "
                                    + error.getErrorMessage());
                        } else {
                            reloadComments();
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * The field is cleared before the request is sent, and empty text sends nothing. The fields
     * parameter asks the POST response to return the listed comment fields. After a successful
     * post, the list is fetched again in full.
     */
    private void postComment() {
        String message = _commentField.getText().toString();
        _commentField.setText(null);

        if (message.length() > 0) {
            Bundle params = new Bundle(1);
            params.putString("message", message);
            params.putString("fields", "id, from, message, created_time, can_remove");
            GraphRequest request =  new GraphRequest(AccessToken.getCurrentAccessToken(),
                    "/" + _post.getId() + "/comments", params, HttpMethod.POST,
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                Log.e("FacebookPostFragment", "Error posting comment: "
                                        + error.getErrorMessage());
                            } else {
                                // Try to reload comments to make sure we have the most recent
                                reloadComments();
                            }
                        }
                    });
            request.executeAsync();
        }
    }

    /**
     * Fetches the post's comments with the fields that FacebookPost.Comment is built from. It runs
     * when a new viewer id arrives and after each successful like, comment or delete. Each call
     * sends a fresh GET, and responses that arrive out of order overwrite one another in arrival
     * order.
     */
    public final void reloadComments() {
        Bundle params = new Bundle(1);
        params.putString("fields", "from,message,created_time,can_remove");
        GraphRequest request =  new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/" + _post.getId() + "/comments", params, HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.e("FacebookPostFragment", "Error loading comments: "
                                    + error.getErrorMessage());
                        } else {
                            try {
                                JSONObject object = response.getJSONObject();
                                JSONArray comments = object.getJSONArray("data");
                                // The list is replaced in place and only after "data" has been
                                // read. A parse error in any entry stops the loop partway, leaving
                                // the list partly rebuilt. The views are rebuilt only while the
                                // fragment is still attached.
                                _comments.clear();
                                int count = comments.length();
                                for (int i = 0; i < count; i++) {
                                    _comments.add(new FacebookPost.Comment(comments.getJSONObject(i)));
                                }
                                // Once detached, the list is still updated, but no views are
                                // rebuilt.
                                if (getActivity() == null) {
                                    return;
                                }
                                // The callback is not given an inflater, so one is taken from the
                                // activity to rebuild the comment views.
                                LayoutInflater inflater = (LayoutInflater) getActivity()
                                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                addCommentViews(inflater, _commentContainer, _accessTokenString);
                            } catch (JSONException e) {
                                Log.e("FacebookPostFragment", "Error parsing comments: " + e.getMessage(), e);
                            }
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * A reload happens only for a non-null id that differs from the current one. The like state is
     * recomputed on every call, including a null id. If the viewer has liked the post, the button
     * shows "unlike" and the count excludes the viewer. For example, 5 likes becomes the "and you"
     * form for 4, and 1 like becomes the "just you" string. Otherwise the full count is shown, or
     * hidden at zero.
     */
    public final void setUserFacebookId(String id) {
        if (id != null && !id.equals(_userFacebookId)) {
            _userFacebookId = id;
            reloadComments();
        }

        boolean liked = _post.isLikedByUser(id);
        int likes = _post.getNumLikes();
        if (liked) {
            _likeButton.setSelected(true);
            _likeButton.setText(R.string.facebook_unlike);
            _likes.setVisibility(View.VISIBLE);
            likes--;
            if (likes == 0) {
                _likes.setText(R.string.facebook_just_you);
            } else {
                _likes.setText(Html.fromHtml(getResources().getQuantityString(R.plurals.facebook_likes_and_you, likes, likes)));
            }
        } else {
            _likeButton.setSelected(false);
            _likeButton.setText(R.string.facebook_like);
            if (likes > 0) {
                _likes.setVisibility(View.VISIBLE);
                _likes.setText(Html.fromHtml(getResources().getQuantityString(R.plurals.facebook_likes, likes, likes)));
            } else {
                _likes.setVisibility(View.GONE);
            }
        }
    }

    public final void showPicture(String source) {
        // Opens the given URL in the full-screen image viewer activity.
        startActivity(ImageViewerFragment.createFullscreenIntent(getActivity(), Uri.parse(source)));
    }

    @Override
    public void onSuccess(LoginResult result) {
        // The new user token replaces the app token string, so comment avatars built later use it.
        AccessToken accessToken = result.getAccessToken();
        if (accessToken != null) {
            _accessTokenString = accessToken.getToken();
        }
        if (_onLoginRunnable != null) {
            // The pending action runs once and is then cleared.
            _onLoginRunnable.run();
            _onLoginRunnable = null;
        }
    }

    @Override
    public void onClick(View v, String url) {
        // Link spans in the message text arrive here and go through the same routing as any other
        // URL.
        openUrl(url);
    }

    /**
     * The handler is an inner class because it relies on the fragment's startActivity to open the
     * commenter's profile.
     */
    public class CommentClickHandler implements View.OnClickListener {

        public final FacebookPost.Comment _comment;

        public CommentClickHandler(FacebookPost.Comment comment) {
            _comment = comment;
        }

        @Override
        public void onClick(View v) {
            // Request profile link field using Graph API request and launch VIEW intent
            Bundle params = new Bundle(1);
            // Only the profile "link" field is requested. An empty link opens nothing.
            params.putString("fields", "link");
            // A null method means GET. The profile link returned is opened with a plain VIEW
            // intent.
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                    "/" + _comment.userId, params, null, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Log.e("FacebookPostFragment", "Error getting user info: " +
                                error.getErrorMessage());
                    } else {
                        JSONObject json = response.getJSONObject();
                        String link = json.optString("link");
                        if (TextUtils.isEmpty(link)) {
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(intent);
                    }
                }
            });
            request.executeAsync();
        }
    }

    /**
     * Deleting a comment asks for confirmation in a dialog shown through the child fragment
     * manager. Only the positive button sends anything: a DELETE on the comment id, followed by a
     * reload when it succeeds.
     */
    public class CommentRemoveClickHandler implements View.OnClickListener {

        public final FacebookPost.Comment _comment;

        public CommentRemoveClickHandler(FacebookPost.Comment comment) {
            _comment = comment;
        }

        @Override
        public void onClick(final View v) {
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.facebook_confirm_delete_comment, true);
            dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton(AlertDialogFragment alertDialog) {
                    GraphRequest request =  new GraphRequest(AccessToken.getCurrentAccessToken(),
                            "/" + _comment.id, null, HttpMethod.DELETE, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            FacebookRequestError error = response.getError();
                            if (error != null) {
                                Log.e("FacebookPostFragment", "Error deleting comment: "
                                        + error.getErrorMessage());
                            } else {
                                // Try to reload comments to make sure we have the most recent
                                reloadComments();
                            }
                        }
                    });
                    request.executeAsync();
                }
            });
            dialog.show(getChildFragmentManager(), "dialog");
        }
    }
}
