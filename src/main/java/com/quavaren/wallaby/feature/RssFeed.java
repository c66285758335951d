/*
 * Turns a feature's JSON settings into the options for an RSS-style list screen, then fetches and
 * parses the feed into FeedItem lists. The constructor reads every setting once, and newRssFeed
 * picks the audio or video subclass from content_type. getFeedRequest builds an XML request whose
 * item handler is driven by the configured tag settings. Each parsed result is trimmed to the
 * request's limit and stored in a static LRU cache keyed by feature id, beside a map of store
 * times that getCachedList uses to drop entries older than three minutes. Both cache methods lock
 * on __cache.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.RssFeedFragment;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class RssFeed extends Feature {
    /**
     * Shared by every RssFeed and keyed by feature id; sizeOf counts items, so the 1000 cap
     * applies to FeedItems summed over all feeds. LRU eviction does not touch __cacheAge, and
     * getCachedList clears such orphan timestamps.
     */
    public static final FeedItemLruCache __cache = new FeedItemLruCache();
    /**
     * System time in milliseconds of the last putCachedList for each feature id; read and written
     * only while holding the lock on __cache.
     */
    public static final SimpleArrayMap<Integer, Long> __cacheAge = new SimpleArrayMap<>();

    public final String _feed;
    public final DetailDisplayType _contentDisplayType;
    public final boolean _hasShare;
    public final boolean _hasFavorite;
    public final boolean _hasDownload;

    public final int _limit;
    public final int _imageType;
    /**
     * These three stay false unless the image_options object is present, which is why they are not
     * final.
     */
    public boolean _isImageSquare;
    public boolean _isImageScaleFill;
    public boolean _isImagePadded;
    public final String _defaultImage;
    public final boolean _softenOverlay;
    public final String _nextName;

    /**
     * Stays 0, with _mediaDisplayType 0 and _mediaWatchName null, when there is no media_options
     * object.
     */
    public int _mediaType = 0;
    public int _mediaDisplayType;
    public String _mediaWatchName;

    public final String _itemTagName;
    /**
     * Not final because buildValueIdentifiers may replace it with a clone that shares another
     * tag's identifier object.
     */
    public XmlTagSettings _idTag;
    public final XmlTagSettings _titleTag;
    public final XmlTagSettings _linkTag;
    public final XmlTagSettings _dateTag;
    public final XmlTagSettings _authorTag;
    public final XmlTagSettings _subtitleTag;
    public final XmlTagSettings _contentTag;
    public final XmlTagSettings _imageTag;
    public final XmlTagSettings _mediaTag;

    // Section values
    public final int _headerColor;
    public final int _foregroundColor;
    public final int _backgroundColor;
    public final String _titleImage;
    public final String _titleImagePlace;
    public final boolean _isTitleImageScaleFill;
    public final boolean _isTitleImagePadded;
    public final boolean _isSeparatorHidden;
    public final int _rowHeight;

    public RssFeed(int id, String name, DisplayType displayType, String classification, List<String> tags, String typeImage, int position, DetailDisplayType detailDisplayType, int folder, JsonObject settings) {
        super(id, name, FeatureType.RSS_FEED, displayType, classification, tags, typeImage, position, detailDisplayType, folder, settings);

        _feed = getSettingString("feed", _settings);

        final int contentType = getSettingInt("content_type", _settings);
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type", _settings));
        _hasShare = getSettingBoolean("share");
        _hasFavorite = getSettingBoolean("favorite");
        _hasDownload = getSettingBoolean("download");

        _limit = getSettingInt("limit", _settings);

        _imageType = getSettingInt("image_type", _settings);
        final JsonObject imageOptions = getSettingObject("image_options");
        if (imageOptions != null) {
            _isImageSquare = "square".equals(getSettingString("ratio", imageOptions));
            _isImageScaleFill = "fill".equals(getSettingString("scale", imageOptions));
            _isImagePadded = getSettingBoolean("padding", imageOptions);
        }
        _defaultImage = getSettingString("default_image", _settings);
        _softenOverlay = getSettingBoolean("soften_overlay");
        _nextName = getSettingString("next_name", _settings);

        final JsonObject mediaOptions = getSettingObject("media_options");
        if (mediaOptions != null) {
            _mediaType = getSettingInt("media_type", mediaOptions);
            _mediaDisplayType = getSettingInt("display_type", mediaOptions);
            _mediaWatchName = getSettingString("watch_name", mediaOptions);
        }

        _itemTagName = getSettingString("item_name", _settings);
        final JsonObject idData = getSettingObject("id");
        // Each tag object is optional; a null tag leaves the matching FeedItem field null when
        // items are parsed.
        _idTag = idData == null ? null : new XmlTagSettings(idData);
        final JsonObject titleData = getSettingObject("title");
        _titleTag = titleData == null ? null : new XmlTagSettings(titleData);
        final JsonObject linkData = getSettingObject("link");
        _linkTag = linkData == null ? null : new XmlTagSettings(linkData);
        final JsonObject dateData = getSettingObject("date");
        _dateTag = dateData == null ? null : new XmlTagSettings(dateData);
        final JsonObject authorData = getSettingObject("author");
        _authorTag = authorData == null ? null : new XmlTagSettings(authorData);
        final JsonObject subtitleData = getSettingObject("subtitle");
        _subtitleTag = subtitleData == null ? null : new XmlTagSettings(subtitleData);
        final JsonObject contentData = getSettingObject("content");
        _contentTag = contentData == null ? null : new XmlTagSettings(contentData);
        final JsonObject imageData = getSettingObject("image");
        _imageTag = imageData == null ? null : new XmlTagSettings(imageData);
        final JsonObject mediaData = getSettingObject("media");
        _mediaTag = mediaData == null ? null : new XmlTagSettings(mediaData);

        _headerColor = getSettingColor(Color.BLACK, "section_header");
        _foregroundColor = getSettingColor(Color.BLACK, "section_text");
        _backgroundColor = getSettingColor(Color.WHITE, "section_color");

        _titleImage = getSettingString("section_title_image", _settings);
        _titleImagePlace = getSettingString("section_title_image_place", _settings);
        _isTitleImageScaleFill = "fill".equals(getSettingString("section_title_image_scale", _settings));
        _isTitleImagePadded = getSettingBoolean("section_title_image_padding");
        _isSeparatorHidden = getSettingBoolean("hide_separator");
        _rowHeight = getSettingInt("row_height", _settings);
    }

    /**
     * Reads content_type from the raw settings before any instance exists: 3 builds an
     * AudioRssFeed, 2 a VideoRssFeed, and any other value a plain RssFeed. Callers should use this
     * factory rather than the constructor, or that choice is skipped.
     */
    public static RssFeed newRssFeed(int id, String name, DisplayType displayType, String classification, List<String> tags, String typeImage, int position, DetailDisplayType detailDisplayType, int folder, JsonObject settings) {
        final int contentType = getSettingInt("content_type", settings);
        if (contentType == 3) {
            return new AudioRssFeed(id, name, displayType, classification, tags, typeImage, position, detailDisplayType, folder, settings);
        } else if (contentType == 2) {
            return new VideoRssFeed(id, name, displayType, classification, tags, typeImage, position, detailDisplayType, folder, settings);
        } else {
            return new RssFeed(id, name, displayType, classification, tags, typeImage, position, detailDisplayType, folder, settings);
        }
    }

    /**
     * Writes the list and its timestamp under one lock so readers never see one without the other;
     * a second put for the same id replaces both.
     */
    public static void putCachedList(int featureId, List<FeedItem> list) {
        synchronized (__cache) {
            __cache.put(featureId, list);
            __cacheAge.put(featureId, System.currentTimeMillis());
        }
    }

    public Fragment createContentFragment(boolean split) {
        return RssFeedFragment.newInstance(this, split);
    }

    @Override
    public Fragment fragmentForContainer(Context ctx, FeatureSupportInterface container, boolean split) {
        return createContentFragment(split);
    }

    public XmlTagSettings getAuthorTag() {
        return _authorTag;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    /**
     * With onlyIfRecent, returns null when no timestamp exists or the entry is older than 180,000
     * ms, and evicts both entries in that case. Example: stored at t, read at t + 180,001 gives
     * null, while exactly t + 180,000 still returns the list because the test is strictly greater.
     */
    public List<FeedItem> getCachedList(boolean onlyIfRecent) {
        int id = _id;
        synchronized (__cache) {
            if (onlyIfRecent) {
                Long lastTime = __cacheAge.get(id);
                if (lastTime == null) {
                    return null;
                } else if (System.currentTimeMillis() - lastTime > 3 * 60 * 1000L) {
                    __cacheAge.remove(id);
                    __cache.remove(id);
                    return null;
                }
            }
            List<FeedItem> list = __cache.get(id);
            // The LRU may have evicted the list while its timestamp stayed, so the orphan
            // timestamp is removed to keep the two maps aligned.
            if (list == null) {
                __cacheAge.remove(id);
            }
            return list;
        }
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public XmlTagSettings getContentTag() {
        return _contentTag;
    }

    public XmlTagSettings getDateTag() {
        return _dateTag;
    }

    public String getDefaultImage() {
        return _defaultImage;
    }

    /**
     * The limit given here applies to the request and is separate from the feed's _limit field.
     * Each call builds a new request, which reruns buildValueIdentifiers.
     */
    public Request<?> getFeedRequest(int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
        return new RssFeedRequest(limit, listener, errorListener);
    }

    public int getForegroundColor() {
        return _foregroundColor;
    }

    public int getHeaderColor() {
        return _headerColor;
    }

    public XmlTagSettings getImageTag() {
        return _imageTag;
    }

    public int getImageType() {
        return _imageType;
    }

    /**
     * States are matched in order and the first match wins, so selected or pressed shows the
     * background color and every other state shows the foreground color, inverting the normal text
     * colors.
     */
    public ColorStateList getInverseColorStateList() {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        int[] colors = new int[]{
                _backgroundColor,
                _backgroundColor,
                _foregroundColor
        };
        return new ColorStateList(states, colors);
    }

    public int getLimit() {
        return _limit;
    }

    public int getMediaDisplayType() {
        return _mediaDisplayType;
    }

    public int getMediaType() {
        return _mediaType;
    }

    public String getMediaWatchName() {
        return _mediaWatchName;
    }

    public String getNextName() {
        return _nextName;
    }

    /**
     * Looked up in the settings on every call, not stored at construction, like
     * getSelectedButtonBackgroundColor below.
     */
    public int getPressedButtonBackgroundColor() {
        return getSettingColor(Color.GRAY, "button_pressed");
    }

    public int getRowHeight() {
        return _rowHeight;
    }

    public int getSelectedButtonBackgroundColor() {
        return getSettingColor(Color.WHITE, "button_selected");
    }

    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    public String getTitleImage() {
        return _titleImage;
    }

    public XmlTagSettings getTitleTag() {
        return _titleTag;
    }

    public boolean hasDownload() {
        return _hasDownload;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean isImagePadded() {
        return _isImagePadded;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public boolean isImageSquare() {
        return _isImageSquare;
    }

    public boolean isOverlayGradient() {
        return _softenOverlay;
    }

    public boolean isSeparatorHidden() {
        return _isSeparatorHidden;
    }

    /**
     * Only the exact strings "right" and "center" set a placement; any other value or null makes
     * both this and isTitleImageCentered false.
     */
    public boolean isTitleImageAtEnd() {
        return "right".equals(_titleImagePlace);
    }

    public boolean isTitleImageCentered() {
        return "center".equals(_titleImagePlace);
    }

    public boolean isTitleImagePadded() {
        return _isTitleImagePadded;
    }

    public boolean isTitleImageScaleFill() {
        return _isTitleImageScaleFill;
    }

    @Override
    public void onSelected(Context ctx, FeatureSupportInterface container) {
        // An EXTERNAL detail display is refused, with only a log entry and no fragment shown.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            container.showFeatureFragment(this, createContentFragment(false));
        } else {
            Log.e("RssFeed", "RSS Feed Feature cannot be used with external detail display type.");
        }
    }

    /**
     * Collects the identifiers of the configured tags in the fixed order title, link, date,
     * author, subtitle, content, image, media. The first one equal to the id tag's identifier
     * replaces _idTag with a clone holding that same object, and the id is not added again.
     * Example: title and id configured alike gives one shared identifier, and _idTag now reads the
     * title's value. If nothing matches, the id identifier goes last. The capacity of 9 fits eight
     * tags plus the id.
     */
    private static ArrayList<ValueIdentifier> buildValueIdentifiers(RssFeed feed) {
        ArrayList<ValueIdentifier> identifiers = new ArrayList<>(9);
        boolean linked = false;
        if (feed._titleTag != null) {
            ValueIdentifier titleIdentifier = feed._titleTag.identifier;
            identifiers.add(titleIdentifier);
            // Uses equals, not identity, so two separately built but equal identifiers still link.
            if (feed._idTag != null && titleIdentifier.equals(feed._idTag.identifier)) {
                feed._idTag = feed._idTag.cloneWithNewIdentifier(titleIdentifier);
                linked = true;
            }
        }
        if (feed._linkTag != null) {
            ValueIdentifier linkIdentifier = feed._linkTag.identifier;
            identifiers.add(linkIdentifier);
            if (!linked && feed._idTag != null && linkIdentifier.equals(feed._idTag.identifier)) {
                feed._idTag = feed._idTag.cloneWithNewIdentifier(linkIdentifier);
                linked = true;
            }
        }
        if (feed._dateTag != null) {
            ValueIdentifier dateIdentifier = feed._dateTag.identifier;
            identifiers.add(dateIdentifier);
            if (!linked && feed._idTag != null && dateIdentifier.equals(feed._idTag.identifier)) {
                feed._idTag = feed._idTag.cloneWithNewIdentifier(dateIdentifier);
                linked = true;
            }
        }
        if (feed._authorTag != null) {
            ValueIdentifier authorIdentifier = feed._authorTag.identifier;
            identifiers.add(authorIdentifier);
            if (!linked && feed._idTag != null && authorIdentifier.equals(feed._idTag.identifier)) {
                feed._idTag = feed._idTag.cloneWithNewIdentifier(authorIdentifier);
                linked = true;
            }
        }
        if (feed._subtitleTag != null) {
            ValueIdentifier subtitleIdentifier = feed._subtitleTag.identifier;
            identifiers.add(subtitleIdentifier);
            if (!linked && feed._idTag != null && subtitleIdentifier.equals(feed._idTag.identifier)) {
                feed._idTag = feed._idTag.cloneWithNewIdentifier(subtitleIdentifier);
                linked = true;
            }
        }
        if (feed._contentTag != null) {
            ValueIdentifier contentIdentifier = feed._contentTag.identifier;
            identifiers.add(contentIdentifier);
            if (!linked && feed._idTag != null && contentIdentifier.equals(feed._idTag.identifier)) {
                feed._idTag = feed._idTag.cloneWithNewIdentifier(contentIdentifier);
                linked = true;
            }
        }
        if (feed._imageTag != null) {
            ValueIdentifier imageIdentifier = feed._imageTag.identifier;
            identifiers.add(imageIdentifier);
            if (!linked && feed._idTag != null && imageIdentifier.equals(feed._idTag.identifier)) {
                feed._idTag = feed._idTag.cloneWithNewIdentifier(imageIdentifier);
                linked = true;
            }
        }
        if (feed._mediaTag != null) {
            ValueIdentifier mediaIdentifier = feed._mediaTag.identifier;
            identifiers.add(mediaIdentifier);
            if (!linked && feed._idTag != null && mediaIdentifier.equals(feed._idTag.identifier)) {
                feed._idTag = feed._idTag.cloneWithNewIdentifier(mediaIdentifier);
                linked = true;
            }
        }
        // Only an id that matched no other tag adds its own identifier, so the handler never
        // receives it twice.
        if (!linked && feed._idTag != null) {
            identifiers.add(feed._idTag.identifier);
        }
        return identifiers;
    }

    /**
     * LruCache trims by total size, so a single list longer than 1000 items is evicted as soon as
     * it is put.
     */
    public static class FeedItemLruCache extends LruCache<Integer, List<FeedItem>> {
        public FeedItemLruCache() {
            super(1000);
        }

        @Override
        public final int sizeOf(Integer key, List<FeedItem> value) {
            return value.size();
        }
    }

    /**
     * An inner class so it can read the enclosing feed's URL, tags and _id. Its own _limit shadows
     * the feed's _limit field.
     */
    public class RssFeedRequest extends XmlRequest<List<FeedItem>> {
        public final int _limit;

        public RssFeedRequest(int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
            // buildValueIdentifiers runs while the handler is built, before createFromXmlHandler,
            // so the possibly rewritten _idTag is the one used when items are parsed.
            super(Method.GET, _feed, new GenericXmlItemHandler(_itemTagName, buildValueIdentifiers(RssFeed.this)), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _limit = limit;
        }

        @Override
        public final ArrayList<FeedItem> createFromXmlHandler(XmlItemHandler handler) {
            // Builds one FeedItem per parsed item, in handler order. The date is passed as both
            // the configured input format and the raw string. Link, image and media values have
            // spaces replaced with %20 so they can be used as URLs.
            ArrayList<FeedItem> newItems = new ArrayList<>(handler.size());
            for (int index = 0, count = handler.size(); index < count; ++index) {
                final FeedItem item = new FeedItem(
                        _idTag != null ? handler.getValueForIndex(index, _idTag.identifier) : null,
                        _titleTag != null ? handler.getValueForIndex(index, _titleTag.identifier) : null,
                        _linkTag != null ? handler.getValueForIndex(index, _linkTag.identifier).replace(" ", "%20") : null,
                        _dateTag != null ? _dateTag.inputFormat : null,
                        _dateTag != null ? handler.getValueForIndex(index, _dateTag.identifier) : null,
                        _authorTag != null ? handler.getValueForIndex(index, _authorTag.identifier) : null,
                        _subtitleTag != null ? handler.getValueForIndex(index, _subtitleTag.identifier) : null,
                        _contentTag != null ? handler.getValueForIndex(index, _contentTag.identifier) : null,
                        _imageTag != null ? handler.getValueForIndex(index, _imageTag.identifier).replace(" ", "%20") : null,
                        _mediaTag != null ? handler.getValueForIndex(index, _mediaTag.identifier).replace(" ", "%20") : null
                );
                newItems.add(item);
            }
            // A limit of 0 or less keeps every item. Example: limit 10 with 25 items clears
            // sublist 10..25, dropping the last 15 in place.
            if (_limit > 0 && newItems.size() > _limit) {
                newItems.subList(_limit, newItems.size()).clear();
            }
            // The trimmed list is what gets cached under the enclosing feed's id, so later
            // getCachedList reads return at most this request's limit.
            putCachedList(_id, newItems);
            return newItems;
        }
    }
}
