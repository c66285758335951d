/*
 * Reads a sports score feed whose XML layout is described entirely by settings. _itemTagName names
 * the element that wraps one game, and each game field (sport, team names and aliases, scores,
 * status, time, date) optionally names its tag through an XmlTagSettings. getFeedRequest creates a
 * Volley request that parses the feed with a GenericXmlItemHandler limited to the configured tags.
 * createFromXmlHandler then turns each parsed item into a SportsScore, normalizing case, dates and
 * status flags. The request is an inner class, so it reads the feature's final fields directly.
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
import com.quavaren.wallaby.SportsTickerFragment;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

@SuppressLint("ParcelCreator")
public class SportsTicker extends Feature {

    /**
     * One generator per feature, used only to vary the feed URL.
     */
    public final Random _random = new Random();
    public final String _feed;
    public final int _sportColor;
    public final int _winnerColor;
    public final boolean _useRandomNumber;
    public final String _statusFinal;
    public final String _statusPregame;
    public final String _itemTagName;
    /**
     * Keys are matched against sport values after they are upper-cased in createFromXmlHandler; a
     * key's value replaces the sport shown.
     */
    public final JsonObject _sportNameMap;

    public final XmlTagSettings _sportTag;
    public final XmlTagSettings _homeNameTag;
    public final XmlTagSettings _homeAliasTag;
    public final XmlTagSettings _homeScoreTag;
    public final XmlTagSettings _awayNameTag;
    public final XmlTagSettings _awayAliasTag;
    public final XmlTagSettings _awayScoreTag;
    public final XmlTagSettings _statusTag;
    public final XmlTagSettings _timeTag;
    public final XmlTagSettings _dateTag;


    public SportsTicker(int id, String title, DisplayType displayType, String intent, List<String> tags, String parentId, int positionInParent, DetailDisplayType detailDisplayType, int actionBarColor, JsonObject settings) {
        super(id, title, FeatureType.SPORTS_TICKER, displayType, intent, tags, parentId, positionInParent, detailDisplayType, actionBarColor, settings);

        _feed = getSettingString("feed", _settings);
        _useRandomNumber = getSettingBoolean("random_number");

        // The foreground of the feature's color set is the default passed for both the sport and
        // winner colors.
        final int defaultColor = getColors().getForeground();
        _sportColor = getSettingColor(defaultColor, "sport_color");
        _winnerColor = getSettingColor(defaultColor, "winner_color");

        _statusFinal = getSettingString("status_match_final", _settings);
        _statusPregame = getSettingString("status_match_pregame", _settings);
        _sportNameMap = getSettingObject("sport_name_map");

        _itemTagName = getSettingString("item_name", _settings);

        // Each tag setting is optional. A missing object leaves its field null, which drops the
        // tag from getValueIdentifiers and makes getTagValue return null for it.
        JsonObject xmlTagObj = getSettingObject("sport");
        _sportTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("home_name");
        _homeNameTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("home_alias");
        _homeAliasTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("home_score");
        _homeScoreTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("away_name");
        _awayNameTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("away_alias");
        _awayAliasTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("away_score");
        _awayScoreTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("game_status");
        _statusTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("game_time");
        _timeTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
        xmlTagObj = getSettingObject("game_date");
        _dateTag = xmlTagObj != null ? new XmlTagSettings(xmlTagObj) : null;
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInCard) {
        return SportsTickerFragment.newInstance(this);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        if(_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, SportsTickerFragment.newInstance(this));
        } else {
            Log.e("SportsTicker", "Sports Ticker Feature cannot be used with external detail display type.");
        }
    }

    public Request<?> getFeedRequest(Response.Listener<List<SportsScore>> listener, Response.ErrorListener errorListener) {
        // With random_number on, a number from 0 to 9999 is appended as a query string, so a feed
        // of "scores.xml" might become "scores.xml?4821" and successive requests ask for different
        // URLs.
        final String cacheBustUrl =  _useRandomNumber ? _feed + "?" + _random.nextInt(10000) : _feed;

        return new SportsTickerRequest(cacheBustUrl, listener, errorListener);
    }

    public int getSportColor() {
        return _sportColor;
    }

    public int getWinnerColor() {
        return _winnerColor;
    }

    /**
     * Gathers the identifiers of the configured tags in a fixed order; the capacity of 10 matches
     * the number of tag fields.
     */
    private ArrayList<ValueIdentifier> getValueIdentifiers() {
        ArrayList<ValueIdentifier> list = new ArrayList<>(10);

        if(_sportTag != null) {
            list.add(_sportTag.identifier);
        }
        if(_homeNameTag != null) {
            list.add(_homeNameTag.identifier);
        }
        if(_homeAliasTag != null) {
            list.add(_homeAliasTag.identifier);
        }
        if(_homeScoreTag != null) {
            list.add(_homeScoreTag.identifier);
        }
        if(_awayNameTag != null) {
            list.add(_awayNameTag.identifier);
        }
        if(_awayAliasTag != null) {
            list.add(_awayAliasTag.identifier);
        }
        if(_awayScoreTag != null) {
            list.add(_awayScoreTag.identifier);
        }
        if(_statusTag != null) {
            list.add(_statusTag.identifier);
        }
        if(_timeTag != null) {
            list.add(_timeTag.identifier);
        }
        if(_dateTag != null) {
            list.add(_dateTag.identifier);
        }
        return list;
    }

    /**
     * Returns one tag's value for the item at index, or null when that tag is not configured.
     */
    private String getTagValue(XmlItemHandler items, int index, XmlTagSettings tag) {
        return tag != null ? items.getValueForIndex(index, tag.identifier) : null;
    }

    /**
     * As a non-static inner class it reads _itemTagName, the tag settings, the status strings and
     * the sport map of the feature that created it.
     */
    public class SportsTickerRequest extends XmlRequest<List<SportsScore>> {

        public SportsTickerRequest(String url, Response.Listener<List<SportsScore>> responseListener, Response.ErrorListener errorListener) {
            // The parser is given the item tag and only the configured identifiers, and the
            // default retry policy is replaced with QuavaRenRetryPolicy.
            super(Request.Method.GET, url, new GenericXmlItemHandler(_itemTagName, getValueIdentifiers()), responseListener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        public final ArrayList<SportsScore> createFromXmlHandler(XmlItemHandler items) {
            // Both formats exist only when a date tag is configured, so a non-null input format
            // below implies a non-null output format; they are created fresh for each response.
            final SimpleDateFormat dateInputFormat = _dateTag != null ? new SimpleDateFormat(_dateTag.inputFormat, Locale.getDefault()) : null;
            final SimpleDateFormat dateOutputFormat = _dateTag != null ? new SimpleDateFormat(_dateTag.outputFormat, Locale.getDefault()) : null;

            final int count = items.size();
            final ArrayList<SportsScore> list = new ArrayList<>(count);

            for (int i = 0; i < count; ++i) {

                final String rawGameDate = getTagValue(items, i, _dateTag);
                final String rawStatus = getTagValue(items, i, _statusTag);

                String gameDate;
                try {
                    // A date that parses with the input pattern is rewritten in the output
                    // pattern. A date that fails to parse, or any date when no date tag is set, is
                    // passed on as it came.
                    gameDate = rawGameDate != null && dateInputFormat != null ? dateOutputFormat.format(dateInputFormat.parse(rawGameDate)) : rawGameDate;
                } catch (ParseException e) {
                    gameDate = rawGameDate;
                }

                final String rawSport = getTagValue(items, i, _sportTag);
                // Upper-casing with Locale.US keeps the result independent of the device language
                // and happens before the map lookup, so "nfl" in the feed is looked up as "NFL".
                String sport = rawSport != null ? rawSport.toUpperCase(Locale.US) : null;

                if(sport != null && _sportNameMap != null && _sportNameMap.has(sport)) {
                    sport = _sportNameMap.get(sport).getAsString();
                }

                final String rawHomeName = getTagValue(items, i, _homeNameTag);
                final String homeName = rawHomeName != null ? rawHomeName.toUpperCase(Locale.US) : null;

                final String rawHomeAlias = getTagValue(items, i, _homeAliasTag);
                final String homeAlias = rawHomeAlias != null ? rawHomeAlias.toUpperCase(Locale.US) : null;
                final String homeScore = getTagValue(items, i, _homeScoreTag);
                final String rawAwayName = getTagValue(items, i, _awayNameTag);
                final String awayName = rawAwayName != null ? rawAwayName.toUpperCase(Locale.US) : null;
                final String rawAwayAlias = getTagValue(items, i, _awayAliasTag);
                final String awayAlias = rawAwayAlias != null ? rawAwayAlias.toUpperCase(Locale.US) : null;
                final String awayScore = getTagValue(items, i, _awayScoreTag);
                // Final is a prefix match, so a setting of "Final" also covers "Final/OT", while
                // pregame needs an exact match. Either flag is false when its setting or the
                // status value is absent.
                final boolean isFinal = _statusFinal != null && rawStatus != null && rawStatus.startsWith(_statusFinal);
                final boolean isPregame = _statusPregame != null && _statusPregame.equals(rawStatus);
                final String gameTime = getTagValue(items, i, _timeTag);

                list.add(new SportsScore(sport, homeName, homeAlias, homeScore, awayName, awayAlias, awayScore, isFinal, isPregame, gameTime, gameDate));
            }

            return list;
        }
    }
}
