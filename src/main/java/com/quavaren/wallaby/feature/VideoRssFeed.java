/*
 * Extends the RSS feed with a video file type read from settings. The file type decides how the
 * feed is fetched: a YouTube JSON feed gets a YouTubeJsonRequest, while every other type keeps the
 * inherited RSS request. The class also owns the shared-preferences flag for video autoplay, as a
 * pair of static read and write helpers, and always supplies the video content fragment for any
 * file type.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.VideoRssFeedFragment;
import com.quavaren.wallaby.YouTubeJsonRequest;
import com.quavaren.wallaby.data.FeedItem;

import java.util.List;

/**
 * Video variant of an RSS feed; its items play in VideoActivity, natively or in the YouTube
 * player.
 */
@SuppressLint("ParcelCreator")
public class VideoRssFeed extends RssFeed {

    /**
     * From "file_type": 1 gives YouTube links, 2 a YouTube Data API JSON feed of them, anything
     * else video files.
     */
    public enum FileType {
        NORMAL, YOUTUBE, YOUTUBE_JSON
    }

    public final FileType _fileType;

    public VideoRssFeed(int id, String name, DisplayType displayType, String icon,
                        List<String> tags, String detailTitle, int rotateInterval,
                        DetailDisplayType detailDisplayType, int detailRotateInterval, JsonObject settings) {
        super(id, name, displayType, icon, tags, detailTitle, rotateInterval, detailDisplayType,
                detailRotateInterval, settings);
        final int fileType = getSettingInt("file_type", _settings);
        // 1 maps to YOUTUBE and 2 to YOUTUBE_JSON; any other number gives NORMAL.
        _fileType = fileType == 1 ? FileType.YOUTUBE : fileType == 2 ? FileType.YOUTUBE_JSON : FileType.NORMAL;
    }

    public FileType getFileType() {
        return _fileType;
    }

    @Override
    public Request<?> getFeedRequest(int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
        if (_fileType == FileType.YOUTUBE_JSON) {
            return new YouTubeJsonRequest(_feed, limit, listener, errorListener);
        }
        return super.getFeedRequest(limit, listener, errorListener);
    }

    /**
     * The key is the one VideoActivity keeps its autoplay choice under.
     */
    public static boolean isVideoAutoPlayEnabled(SharedPreferences prefs) {
        // Autoplay stays off until it has been set, because false is the default for a missing
        // key.
        return prefs.getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false);
    }

    public static void setVideoAutoPlayEnabled(SharedPreferences prefs, boolean enabled) {
        // apply() writes to disk asynchronously, but the in-memory preferences hold the new value
        // at once, so an immediate isVideoAutoPlayEnabled call already reads it.
        prefs.edit()
                .putBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", enabled)
                .apply();
    }

    @Override
    public final Fragment createContentFragment(boolean isInScroller) {
        return VideoRssFeedFragment.newInstance(this, isInScroller);
    }
}
