/*
 * Collects tweets for a list of handles and hashtags using twitter4j, choosing user or
 * application-only authentication from values saved in the "twitter_share_settings" preferences.
 * Hashtag entries go to search and other entries go to user timelines, each capped at the limit,
 * and timeline results can exclude replies. Per-entry failures are logged and skipped, and the
 * merged list is returned in the reverse of Status's natural order, with no final cap.
 */
package com.quavaren.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TweetLoader extends CompleteAsyncTaskLoader<List<twitter4j.Status>>{

    public final List<String> _handles;
    public final String _consumerKey;
    public final String _consumerSecret;
    public final SharedPreferences _preferences;
    public final int _limit;
    public final boolean _includeReplies;

    public TweetLoader(Context context, List<String> handles, String consumerKey, String consumerSecret, boolean includeReplies, int limit) {
        super(context);
        this._handles = handles;
        this._consumerKey = consumerKey;
        this._consumerSecret = consumerSecret;
        this._includeReplies = includeReplies;
        // A limit of 0 falls back to 20; the limit applies per handle, so three handles can yield
        // up to 60 tweets.
        this._limit = limit == 0 ? 20 : limit;
        this._preferences = context.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE);
    }

    @Override
    public List<twitter4j.Status> loadInBackground() {
        final int limit = _limit;
        final List<twitter4j.Status> allTweets = new ArrayList<>();
        final SharedPreferences preferences = _preferences;
        final String token = preferences.getString("token", null);
        final String secret = preferences.getString("secret", null);
        // App-only auth is used when either the saved user token or secret is missing or empty;
        // both must be present to act as the user.
        boolean applicationOnlyAuth = TextUtils.isEmpty(token) || TextUtils.isEmpty(secret);
        final ConfigurationBuilder builder = new ConfigurationBuilder();

        if (applicationOnlyAuth) {
            builder.setApplicationOnlyAuthEnabled(true);
        }

        final Configuration conf = builder.build();
        final Twitter twitter = new TwitterFactory(conf).getInstance();
        // The consumer key and secret must be set before any token, whichever auth mode follows.
        twitter.setOAuthConsumer(_consumerKey, _consumerSecret);

        try {
            if (applicationOnlyAuth) {
                String bearerType = preferences.getString("bearer_type", null);
                String bearerToken = preferences.getString("bearer_token", null);
                // A cached bearer token skips the token request; otherwise a fresh one is fetched
                // and saved for later loads.
                if (!TextUtils.isEmpty(bearerType) && !TextUtils.isEmpty(bearerToken)) {
                    Log.d("TweetLoader", "Using cached application only authentication.");
                    twitter.setOAuth2Token(new OAuth2Token(bearerType, bearerToken));
                } else {
                    Log.d("TweetLoader", "Using application only authentication.");
                    // If this request throws, the outer catch ends the load and an empty list is
                    // returned.
                    OAuth2Token bearerAuth = twitter.getOAuth2Token();
                    if (bearerAuth != null) {
                        preferences.edit().putString("bearer_type", bearerAuth.getTokenType()).putString("bearer_token", bearerAuth.getAccessToken()).apply();
                    }
                }
            } else {
                Log.d("TweetLoader", "Using user access token.");
                twitter.setOAuthAccessToken(new AccessToken(token, secret));
            }
            Query query;
            // One Paging object is shared by every timeline request, since they all use the same
            // count.
            Paging paging = new Paging();
            paging.setCount(limit);
            for (String handle : _handles) {
                try {
                    // Entries starting with '#' are searched as queries; anything else is treated
                    // as a screen name.
                    if (handle.startsWith("#")) {
                        query = new Query(handle);
                        query.setCount(limit);
                        final QueryResult result = twitter.search(query);
                        allTweets.addAll(result.getTweets());
                    } else {
                        final ResponseList<twitter4j.Status> statuses = twitter.getUserTimeline(handle, paging);
                        for (twitter4j.Status status : statuses) {
                            // Keeps a status when replies are wanted, when it is not a reply, or
                            // when it is a retweet.
                            if (_includeReplies || TextUtils.isEmpty(status.getInReplyToScreenName()) || status.isRetweet()) {
                                allTweets.add(status);
                            }
                        }
                    }
                } catch (TwitterException e) {
                    Log.e("TweetLoader", "TwitterException for " + handle + ": " + e.getMessage(), e);
                    // A 401 under app-only auth drops the cached bearer token so the next load
                    // requests a new one; the loop still moves on to the next handle.
                    if (applicationOnlyAuth && e.getStatusCode() == 401) {
                        preferences.edit().remove("bearer_type").remove("bearer_token").apply();
                    }
                }
            }
        } catch (TwitterException e) {
            Log.e("TweetLoader", "TwitterException: " + e.getMessage(), e);
        }

        Collections.sort(allTweets, Collections.reverseOrder());

        return allTweets;
    }
}
