/*
 * Carries now-playing details between parts of the app as an in-process broadcast. A sender calls
 * sendNowPlayingBroadcast, which packs a feature, a fragment class name with its arguments,
 * playing and stopped texts and an image URL into intent extras under fixed keys. A subclass of
 * the nested receiver, registered through registerNowPlayingBroadcastReceiver, gets those extras
 * rebuilt into a NowPlayingBroadcast, and should later be removed by passing the same instance to
 * unregisterNowPlayingBroadcastReceiver. createFragment then turns the carried class name into a
 * fragment for display.
 */
package com.quavaren.wallaby.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.feature.Feature;

public class NowPlayingBroadcast {
    /**
     * Used both to send and to filter, so sender and receiver meet only through this action
     * string; the extra keys below must agree on both sides in the same way.
     */
    private static final String ACTION_NOW_PLAYING = "com.quavaren.wallaby.NOW_PLAYING";
    private static final String EXTRA_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String EXTRA_FRAGMENT_CLASS = "com.quavaren.wallaby.FRAGMENT_CLASS";
    private static final String EXTRA_FRAGMENT_ARGUMENTS = "com.quavaren.wallaby.FRAGMENT_ARGUMENTS";
    private static final String EXTRA_PLAYING_TEXT = "com.quavaren.wallaby.PLAYING_TEXT";
    private static final String EXTRA_STOPPED_TEXT = "com.quavaren.wallaby.STOPPED_TEXT";
    private static final String EXTRA_IMAGE_URL = "com.quavaren.wallaby.IMAGE_URL";

    public final Feature _feature;
    public final String _fragmentClass;
    public final Bundle _fragmentArguments;
    public final String _playingText;
    public final String _stoppedText;
    public final String _imageUrl;

    public NowPlayingBroadcast(Feature feature, String fragmentClass, Bundle fragmentArguments,
                                String playingText, String stoppedText, String imageUrl) {
        _feature = feature;
        _fragmentClass = fragmentClass;
        _fragmentArguments = fragmentArguments;
        _playingText = playingText;
        _stoppedText = stoppedText;
        _imageUrl = imageUrl;
    }

    /**
     * Delivery goes through LocalBroadcastManager, so only receivers inside this app process see
     * the broadcast, and the filter admits just the now-playing action.
     */
    public static void registerNowPlayingBroadcastReceiver(Context context,
                                                           NowPlayingBroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(ACTION_NOW_PLAYING));
    }

    /**
     * Any argument may be null; a null extra reads back as null in the receiver, so the rebuilt
     * object carries the same gaps.
     */
    public static void sendNowPlayingBroadcast(Context context, Feature feature, String fragmentClass,
                                               Bundle fragmentArguments, String playingText,
                                               String stoppedText, String imageUrl) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_NOW_PLAYING)
                .putExtra(EXTRA_FEATURE, feature)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass)
                .putExtra(EXTRA_FRAGMENT_ARGUMENTS, fragmentArguments)
                .putExtra(EXTRA_PLAYING_TEXT, playingText)
                .putExtra(EXTRA_STOPPED_TEXT, stoppedText)
                .putExtra(EXTRA_IMAGE_URL, imageUrl)
        );
    }

    public static void unregisterNowPlayingBroadcastReceiver(Context context,
                                                             NowPlayingBroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Builds the fragment by reflection and returns null when no class name was sent. The class
     * must extend Fragment, or asSubclass throws a ClassCastException that is not caught here, and
     * it must have a public no-argument constructor; lookup and construction failures are rethrown
     * as RuntimeException. Arguments are attached only when present.
     */
    public Fragment createFragment() {
        if (_fragmentClass == null) return null;

        try {
            Class<? extends Fragment> clazz = Class.forName(_fragmentClass).asSubclass(Fragment.class);
            Fragment fragment = clazz.newInstance();
            if (_fragmentArguments != null) {
                fragment.setArguments(_fragmentArguments);
            }
            return fragment;
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to instantiate fragment", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Default constructor not public", e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Could not find fragment class: " + _fragmentClass, e);
        }
    }

    public Feature getFeature() {
        return _feature;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public String getPlayingText() {
        return _playingText;
    }

    public String getStoppedText() {
        return _stoppedText;
    }

    /**
     * Subclasses implement only the one-argument onReceive; the framework callback below unpacks
     * the intent and forwards a rebuilt NowPlayingBroadcast.
     */
    public abstract static class NowPlayingBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores any intent whose action is not the now-playing one, so the receiver stays
            // inert if it is registered under a wider filter.
            if (!ACTION_NOW_PLAYING.equals(intent.getAction())) return;

            Feature feature = intent.getParcelableExtra(EXTRA_FEATURE);
            String fragmentClass = intent.getStringExtra(EXTRA_FRAGMENT_CLASS);
            Bundle fragmentArguments = intent.getParcelableExtra(EXTRA_FRAGMENT_ARGUMENTS);
            String playingText = intent.getStringExtra(EXTRA_PLAYING_TEXT);
            String stoppedText = intent.getStringExtra(EXTRA_STOPPED_TEXT);
            String imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL);

            NowPlayingBroadcast broadcast = new NowPlayingBroadcast(feature, fragmentClass, fragmentArguments, playingText, stoppedText, imageUrl);
            onReceive(broadcast);
        }

        public abstract void onReceive(NowPlayingBroadcast broadcast);
    }
}
