/*
 * Base for registration clients: holds the activity, provider and Registration feature, and keeps
 * per-device play counters in private shared preferences. Subclasses supply login state, sessions,
 * welcome screens and the loyalty fragment. The base uses isLoggedIn to gate features by user
 * level and to limit stream and podcast plays for logged-out users. onUserLevelChanged clears the
 * counters on login before notifying the provider.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.Registration;

public abstract class RegistrationClient {

    public final Registration feature;

    public final FragmentActivity activity;
    public final RegistrationFeatureProvider provider;

    public final SharedPreferences sharedPreferences;

    public RegistrationClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature) {
        this.activity = activity;
        this.provider = provider;
        this.feature = feature;
        this.sharedPreferences = activity.getSharedPreferences("RegistrationClientBasePrefs", Context.MODE_PRIVATE);
    }

    /**
     * An empty user level means always available, "loggedin" and "loggedout" follow the login
     * state, and any other value makes the feature unavailable.
     */
    public boolean isFeatureAvailable(Feature feature) {
        String userLevel = feature.getUserLevel();
        if (TextUtils.isEmpty(userLevel)) {
            return true;
        } else if ("loggedin".equals(userLevel)) {
            return isLoggedIn();
        } else if ("loggedout".equals(userLevel)) {
            return !isLoggedIn();
        } else {
            return false;
        }
    }

    /**
     * Returns -1 when no limit applies; otherwise max minus stored stream plays, e.g. max 5 with 2
     * stored gives 3.
     */
    public int getRemainingStreamPlays() {
        if (!isLoggedIn() && feature.isStreamLimited()) {
            return feature.getStreamLimitSettings().getMaxCount() - sharedPreferences.getInt("stream_plays", 0);
        }
        return -1;
    }

    /**
     * Returns null when the play type is not limited for this user. Example with max 3: stored 0
     * gives plays 1, stores 1 and shows the first text with [LEFT] as 2. Stored 2 gives plays 3,
     * stores 3 and shows the middle text with 0. Stored 3 gives plays 4, which is not stored, and
     * shows the last text with -1. Every later play then gets the last prompt.
     */
    public PlayLimitPrompt checkAndIncrementPlay(boolean podcast) {
        if (!isLoggedIn() && ((!podcast && feature.isStreamLimited()) || (podcast && feature.isPodcastLimited()))) {
            Registration.LimitSettings limitSettings;
            if (podcast) {
                limitSettings = feature.getPodcastLimitSettings();
            } else {
                limitSettings = feature.getStreamLimitSettings();
            }

            String key = podcast ? "podcast_plays" : "stream_plays";
            int plays = sharedPreferences.getInt(key, 0) + 1;
            // Computed before the limit check, so the last prompt can show a negative count.
            String remaining = String.valueOf(limitSettings.getMaxCount() - plays);
            Log.d("RegistrationClient", "checkAndIncrementPlay: isPodcast = " + podcast + ", " + plays + "/" + limitSettings.getMaxCount());
            if (plays > limitSettings.getMaxCount()) {
                // The regex escapes the bracket so the literal token [LEFT] is replaced with the
                // remaining count.
                return new PlayLimitPrompt(limitSettings.getLastText().replaceAll("\\[LEFT]", remaining), limitSettings.getLastSignUp(), limitSettings.getLastNo(), false);
            } else {
                sharedPreferences.edit().putInt(key, plays).apply();
                if (plays == 1) {
                    return new PlayLimitPrompt(limitSettings.getFirstText().replaceAll("\\[LEFT]", remaining), limitSettings.getFirstSignUp(), limitSettings.getFirstSkip(), true);
                } else {
                    return new PlayLimitPrompt(limitSettings.getMiddleText().replaceAll("\\[LEFT]", remaining), limitSettings.getMiddleSignUp(), limitSettings.getMiddleSkip(), true);
                }
            }
        } else {
            Log.d("RegistrationClient", "checkAndIncrementPlay: isPodcast = " + podcast + ", not limited");
        }
        return null;
    }

    public abstract void startSession(int welcomeScreen);

    public abstract void endSession();

    public abstract boolean isLoggedIn();

    public void showFeature(Context context, FeatureSupportInterface supportInterface) {
        feature.onSelected(context, supportInterface);
    }

    public abstract void showWelcome(int welcomeScreen);

    public abstract Fragment getLoyaltyFragment();

    // return true if consumed
    public abstract boolean onBackPressed();

    // return true if consumed
    public boolean handleIntent(Intent intent) {
        // The default consumes nothing, so the caller handles every intent itself.
        return false;
    }

    /**
     * The default leaves links unchanged.
     */
    public String processWebLink(String url) {
        return url;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // override me
    }

    public final void onUserLevelChanged() {
        if (isLoggedIn()) {
            // Counters are cleared only on login, so a user who later logs out starts the limits
            // from zero.
            sharedPreferences.edit().remove("stream_plays").remove("podcast_plays").apply();
        }
        provider.onUserLevelChanged();
    }
}
