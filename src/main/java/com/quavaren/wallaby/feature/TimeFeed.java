/*
 * Turns a schedule feature's settings into tag descriptions and display flags, then builds the
 * Volley request that downloads the XML schedule and turns it into TimeItems sorted by the list's
 * order. The constructor resolves every XmlTagSettings once. getValueIdentifiers gives their
 * identifiers to a GenericXmlItemHandler, which collects one record per item element, and
 * createFromXmlHandler reads each record back by the same identifiers. Start and stop strings are
 * parsed with each tag's inputFormat, and for repeating or day-split schedules toDate places them
 * on a date. createContentFragment picks the list fragment or the now-on-air fragment from
 * _scheduleDisplayType, both for the menu and for a container.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.TimeFeedCurrentFragment;
import com.quavaren.wallaby.TimeFeedListFragment;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Schedule feature: loads an XML schedule whose item values are read from the tags named in their
 * own settings objects, and shows it as a list or as the item now on air.
 */
@SuppressLint("ParcelCreator")
public class TimeFeed extends Feature {

    /**
     * Address of the XML schedule, which TimeFeedRequest fetches with GET.
     */
    public final String _feed;
    public final DetailDisplayType _contentDisplayType;
    public final boolean _hasShare;
    public final boolean _hasFavorite;
    public final int _imageType;
    /**
     * These two flags are not final because they are set only when "image_options" is present;
     * otherwise they stay false.
     */
    public boolean _isImageSquare;
    public boolean _isImageScaleFill;
    public final String _defaultImage;
    /**
     * 2 opens the list at the item now on air; 3 shows only the item now on air.
     */
    public final int _scheduleDisplayType;
    public final boolean _showDays;
    public final boolean _isDaily;
    public final boolean _isWeekly;

    /**
     * Name of the element that marks one schedule entry in the XML; it is passed to
     * GenericXmlItemHandler.
     */
    public final String _itemTagName;
    public final XmlTagSettings _idTag;
    public final XmlTagSettings _titleTag;
    public final XmlTagSettings _subtitleTag;
    public final XmlTagSettings _contentTag;
    public final XmlTagSettings _imageTag;
    public final XmlTagSettings _linkTag;
    public final XmlTagSettings _startTag;
    /**
     * Optional tag; without it every item gets a null stop time.
     */
    public final XmlTagSettings _stopTag;
    /**
     * Optional tag; when it is present, every start and stop is placed on the date or weekday its
     * value gives, as toDate shows.
     */
    public final XmlTagSettings _dayTag;

    public TimeFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.TIME_FEED, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        _feed = getSettingString("feed", _settings);
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type", _settings));
        _hasShare = getSettingBoolean("share");
        _hasFavorite = getSettingBoolean("favorite");
        _imageType = getSettingInt("image_type", _settings);
        final JsonObject imageOptions = getSettingObject("image_options");
        if (imageOptions != null) {
            // Only the exact strings "square" and "fill" set the flags; any other value, or a
            // missing one, leaves them false.
            _isImageSquare = "square".equals(getSettingString("ratio", imageOptions));
            _isImageScaleFill = "fill".equals(getSettingString("scale", imageOptions));
        }
        _defaultImage = getSettingString("default_image", _settings);
        _scheduleDisplayType = getSettingInt("schedule_display_type", _settings);
        _showDays = getSettingBoolean("show_days");
        // "daily" and "weekly" schedules give times of day only, which are placed on the current
        // day or week.
        final String repeat = getSettingString("repeat", _settings);
        // Any other repeat value, or none at all, leaves both flags false, so times then carry
        // their own date or take it from the day tag.
        _isDaily = "daily".equals(repeat);
        _isWeekly = "weekly".equals(repeat);

        _itemTagName = getSettingString("item_name", _settings);
        // Each tag is null when its settings object is absent; title, subtitle and start are read
        // by the fragments without a check, so they must be configured.
        JsonObject xmlTagObj = getSettingObject("id");
        _idTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("title");
        _titleTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("subtitle");
        _subtitleTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("content");
        _contentTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("image");
        _imageTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("link");
        _linkTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("start");
        _startTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("stop");
        _stopTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("day");
        _dayTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
    }

    public final Fragment createContentFragment(boolean isInScroller) {
        // The value 3 gives the fragment for the single current item; every other value, including
        // 2 and 0, gives the list.
        return _scheduleDisplayType == 3 ? TimeFeedCurrentFragment.newInstance(this, isInScroller)
                : TimeFeedListFragment.newInstance(this, isInScroller);
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        return createContentFragment(isInScroller);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // An external detail display is refused: the content fragment is this feature's only way
        // of showing itself, so the else branch does nothing beyond the log entry.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, createContentFragment(false));
        } else {
            Log.e("TimeFeed", "Time Feed Feature cannot be used with external detail display type.");
        }
    }

    public Request<?> getFeedRequest(Response.Listener<List<TimeItem>> listener, Response.ErrorListener errorListener) {
        // Each call builds a new request bound to this feature's settings; it runs only once the
        // caller adds it to a Volley queue.
        return new TimeFeedRequest(listener, errorListener);
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public String getDefaultImage() {
        return _defaultImage;
    }

    public int getImageType() {
        return _imageType;
    }

    public int getScheduleDisplayType() {
        return _scheduleDisplayType;
    }

    public XmlTagSettings getDayTag() {
        return _dayTag;
    }

    public XmlTagSettings getImageTag() {
        return _imageTag;
    }

    public XmlTagSettings getStartTag() {
        return _startTag;
    }

    public XmlTagSettings getStopTag() {
        return _stopTag;
    }

    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    public XmlTagSettings getTitleTag() {
        return _titleTag;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean isDaily() {
        return _isDaily;
    }

    public boolean isWeekly() {
        return _isWeekly;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public boolean isImageSquare() {
        return _isImageSquare;
    }

    public boolean showDays() {
        return _showDays;
    }

    private ArrayList<ValueIdentifier> getValueIdentifiers() {
        // Collects the identifiers of the tags that are configured, in a fixed order and skipping
        // nulls, so the handler extracts only values that are read back later; the capacity of 9
        // is the number of possible tags.
        ArrayList<ValueIdentifier> list = new ArrayList<>(9);
        for (XmlTagSettings tag : new XmlTagSettings[] {_idTag, _titleTag, _subtitleTag, _contentTag,
                _imageTag, _linkTag, _startTag, _stopTag, _dayTag}) {
            if (tag != null) {
                list.add(tag.identifier);
            }
        }
        return list;
    }

    /**
     * Inner, non-static class: it reads the enclosing feature's _feed, tags and repeat flags, so
     * it is created through getFeedRequest.
     */
    public class TimeFeedRequest extends XmlRequest<List<TimeItem>> {

        public TimeFeedRequest(Response.Listener<List<TimeItem>> listener, Response.ErrorListener errorListener) {
            // A new handler is made for each request, so two requests never share parsing state.
            super(Request.Method.GET, _feed, new GenericXmlItemHandler(_itemTagName, getValueIdentifiers()), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        public final ArrayList<TimeItem> createFromXmlHandler(XmlItemHandler items) {
            // Feed values are parsed in Locale.US, as FeedItem does; format_out is for display.
            final SimpleDateFormat startFormat = new SimpleDateFormat(_startTag.inputFormat, Locale.US);
            // The stop and day formats exist only when their tags are configured; a null dayFormat
            // is what tells toDate that there is no day value.
            final SimpleDateFormat stopFormat = _stopTag != null ? new SimpleDateFormat(_stopTag.inputFormat, Locale.US) : null;
            final SimpleDateFormat dayFormat = _dayTag != null ? new SimpleDateFormat(_dayTag.inputFormat, Locale.US) : null;

            final int count = items.size();
            final ArrayList<TimeItem> list = new ArrayList<>(count);
            for (int i = 0; i < count; ++i) {
                // The day string is read once and shared by start and stop, so both land on the
                // same date before the midnight step below.
                final String day = value(items, i, _dayTag);
                final Date start = toDate(items.getValueForIndex(i, _startTag.identifier), startFormat, day, dayFormat);
                Date stop = stopFormat != null ? toDate(items.getValueForIndex(i, _stopTag.identifier), stopFormat, day, dayFormat) : null;
                // An item running past midnight stops on the next day.
                if (stop != null && stop.before(start)) {
                    // Example: a start of 23:00 and a stop of 01:00 on the same day put stop
                    // before start, so stop becomes 01:00 on the next day. Equal times are not
                    // "before", so they stay as they are.
                    final Calendar next = Calendar.getInstance();
                    next.setTime(stop);
                    next.add(Calendar.DAY_OF_MONTH, 1);
                    stop = next.getTime();
                }
                // Missing optional tags give null fields; TimeItem receives id, title, subtitle,
                // content, image, link, start and stop in that order.
                list.add(new TimeItem(value(items, i, _idTag), value(items, i, _titleTag), value(items, i, _subtitleTag),
                        value(items, i, _contentTag), value(items, i, _imageTag), value(items, i, _linkTag), start, stop));
            }
            // The fragments find the item now on air and the day groups by walking the list in time
            // order.
            Collections.sort(list);
            return list;
        }

        private String value(XmlItemHandler items, int index, XmlTagSettings tag) {
            // A null tag means the setting was absent, so the field is null and no lookup is made
            // with a missing identifier.
            return tag != null ? items.getValueForIndex(index, tag.identifier) : null;
        }

        /**
         * A daily time goes on today, a weekly one on the day of this week (Sunday first) that the
         * day value names, and a dated one on the day value's date; with none of these the value
         * holds the whole date. Values that don't parse give the epoch, as in FeedItem.
         */
        private Date toDate(String time, SimpleDateFormat timeFormat, String day, SimpleDateFormat dayFormat) {
            try {
                final Date parsed = timeFormat.parse(time);
                // With no repeat and no day tag, the parsed value is already the full instant, for
                // example from a format that holds both date and time.
                if (!_isDaily && !_isWeekly && dayFormat == null) {
                    return parsed;
                }
                // From here on, only the clock fields of the parsed value are used; its date part,
                // which is 1 January 1970 when the format has no date, is thrown away.
                final Calendar clock = Calendar.getInstance();
                clock.setTime(parsed);
                // date starts as the current moment in the device's default time zone, so a daily
                // item lands on today.
                final Calendar date = Calendar.getInstance();
                // Weekly and dated schedules both read day and dayFormat here, so they require the
                // day tag to be configured.
                if (!_isDaily) {
                    final Calendar dayValue = Calendar.getInstance();
                    dayValue.setTime(dayFormat.parse(day));
                    if (_isWeekly) {
                        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). On a Wednesday (4), a
                        // Monday value (2) moves the date by -2 and a Saturday value (7) by +3, so
                        // items always fall in the Sunday-to-Saturday week around today.
                        date.add(Calendar.DAY_OF_MONTH, dayValue.get(Calendar.DAY_OF_WEEK) - date.get(Calendar.DAY_OF_WEEK));
                    } else {
                        // Only the date is copied from the day value; the clock fields are
                        // overwritten just below.
                        date.set(dayValue.get(Calendar.YEAR), dayValue.get(Calendar.MONTH), dayValue.get(Calendar.DAY_OF_MONTH));
                    }
                }
                date.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
                date.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
                date.set(Calendar.SECOND, clock.get(Calendar.SECOND));
                // Milliseconds are zeroed so that two items with the same clock time compare as
                // equal.
                date.set(Calendar.MILLISECOND, 0);
                return date.getTime();
            } catch (ParseException e) {
                Log.d("TimeFeed", "Unparsed time: " + day + " " + time, e);
                return new Date(0);
            }
        }
    }
}
