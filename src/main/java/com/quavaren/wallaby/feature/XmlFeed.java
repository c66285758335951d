/*
 * Models a feature that downloads an XML feed and turns each item into a FeedPanel shown by
 * XmlFeedFragment. The constructor reads display options (limit, scale mode, size, dot position,
 * switch interval) and parsing rules: the item tag name plus optional content, link and redirect
 * tag settings. getFeedRequest builds an inner XmlFeedRequest from the feed URL, the item tag and
 * the identifiers of whichever tags are configured, and that request parses with a
 * GenericXmlItemHandler. The parsed items become panels carrying either HTML content or image and
 * link URLs.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.XmlFeedFragment;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("ParcelCreator")
public class XmlFeed extends Feature {

    public final String _feed;
    public final int _limit;
    public final boolean _isScaleFill;
    public final int _size;
    public final DotLocation _dotLocation;
    public final long _switchDuration;

    public final boolean _shouldApplyStyle;
    public final String _itemTagName;
    public final XmlTagSettings _contentTag;
    public final XmlTagSettings _linkTag;
    public final XmlTagSettings _redirectTag;
    public final String _redirectYesValue;


    public XmlFeed(int id, String name, DisplayType displayType, String displayName, List<String> tags, String icon, int displayPosition, DetailDisplayType detailDisplayType, int detailDisplayPosition, JsonObject settings) {
        super(id, name, FeatureType.XML_FEED, displayType, displayName, tags, icon, displayPosition, detailDisplayType, detailDisplayPosition, settings);

        _feed = Feature.getSettingString("feed", _settings);
        DetailDisplayType.getForValue(Feature.getSettingInt("content_display_type", _settings));
        _limit = Feature.getSettingInt("limit", _settings);
        String displayMode = Feature.getSettingString("scale", _settings);
        // Only the exact, case-sensitive value "fill" enables fill scaling; a missing or different
        // value leaves it false.
        _isScaleFill = "fill".equals(displayMode);
        _size = Feature.getSettingInt("size", _settings);
        _dotLocation = DotLocation.getForValue(Feature.getSettingInt("dots_location", _settings));
        // The setting is in seconds and is stored as milliseconds. The 1000L literal makes the
        // multiply happen in long arithmetic, so 5 becomes 5000.
        _switchDuration = Feature.getSettingInt("switch_duration", _settings) * 1000L;

        _shouldApplyStyle = getSettingBoolean("apply_style");
        _itemTagName = Feature.getSettingString("item_name", _settings);
        // Content, link and redirect tags are each optional. An absent settings object leaves the
        // matching field null, and later code checks for that before use.
        JsonObject obj = getSettingObject("content");
        _contentTag = (obj == null ? null : new XmlTagSettings(obj));
        obj = getSettingObject("link");
        _linkTag = (obj == null ? null : new XmlTagSettings(obj));
        obj = getSettingObject("redirect");
        _redirectTag = (obj == null ? null : new XmlTagSettings(obj));
        _redirectYesValue = Feature.getSettingString("redirect_yes_value", _settings);
    }

    /**
     * Masks off the alpha byte and prints the remaining 24 bits as six uppercase hex digits, so
     * 0xFF55ACEE becomes "#55ACEE" and half-transparent black becomes "#000000". Locale.US keeps
     * the digits ASCII.
     */
    public static String colorToHex(int color) {
        return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
    }

    /**
     * Gathers the identifiers of the configured tags in content, link, redirect order, skipping
     * null ones, so the list holds zero to three entries. These tell the item handler which values
     * to extract from each item.
     */
    private static ArrayList<ValueIdentifier> identifiersFor(XmlFeed xmlFeed) {
        ArrayList<ValueIdentifier> identifiers = new ArrayList<>(3);
        if (xmlFeed._contentTag != null) {
            identifiers.add(xmlFeed._contentTag.identifier);
        }
        if (xmlFeed._linkTag != null) {
            identifiers.add(xmlFeed._linkTag.identifier);
        }
        if (xmlFeed._redirectTag != null) {
            identifiers.add(xmlFeed._redirectTag.identifier);
        }

        return identifiers;
    }

    /**
     * Returns a new, unsent request bound to this feed's settings. Its listener receives the panel
     * list built by createFromXmlHandler.
     */
    public Request<?> getFeedRequest(Response.Listener<List<FeedPanel>> listener, Response.ErrorListener errorListener) {
        return new XmlFeedRequest(listener, errorListener);
    }

    /**
     * Inner and non-static, so it reads the enclosing feed's parsing settings both when
     * constructed and when parsing the response.
     */
    public class XmlFeedRequest extends XmlRequest<List<FeedPanel>> {

        public XmlFeedRequest(Response.Listener<List<FeedPanel>> listener, Response.ErrorListener errorListener) {
            // The GET targets the feed setting. The handler is given the item tag name and the
            // identifiers of the configured tags.
            super(Method.GET, XmlFeed.this._feed, new GenericXmlItemHandler(XmlFeed.this._itemTagName, identifiersFor(XmlFeed.this)), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        public final ArrayList<FeedPanel> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            ArrayList<FeedPanel> feedItems = new ArrayList<>(xmlItemHandler.size());
            final XmlFeed xmlFeed = XmlFeed.this;
            final XmlTagSettings redirectTag = xmlFeed._redirectTag;
            // With no redirect tag the yes value is forced to null. The short-circuit in
            // isRedirect then never dereferences the null redirectTag, and every item counts as
            // not a redirect.
            String redirectEntryYesValue = (redirectTag == null ? null : xmlFeed._redirectYesValue);
            final XmlTagSettings contentTag = xmlFeed._contentTag;
            String nextContent;
            if (contentTag != null && contentTag.isHtml) {
                for (int i = 0; i < xmlItemHandler.size(); i++) {
                    nextContent = xmlItemHandler.getValueForIndex(i, contentTag.identifier);
                    // Apply style info for html if requested.
                    if (xmlFeed._shouldApplyStyle) {
                        final int buttonNormal = xmlFeed._colors.getButtonNormal();
                        final int buttonDisabled = xmlFeed._colors.getButtonDisabled();
                        final int foregroundColor = xmlFeed._colors.getForeground();
                        nextContent = String.format(Locale.US, "<html><head><style type=\"text/css\">A:link {color:%1$s} A:visited {color:%2$s}</style></head><meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0\" /><body style=\"background-color:transparent;font-family:Avenir;color:%3$s;font-size:12px;margin:0px;\"><p>%4$s</p></body></html>", colorToHex(buttonNormal), colorToHex(buttonDisabled), colorToHex(foregroundColor), nextContent);
                    }

                    // An item is a redirect only when its redirect value equals the configured yes
                    // value exactly, so the comparison is case-sensitive.
                    boolean isRedirect = redirectEntryYesValue != null && redirectEntryYesValue.equals(xmlItemHandler.getValueForIndex(i, redirectTag.identifier));
                    feedItems.add(new FeedPanel(xmlFeed, nextContent, isRedirect, i));
                }
            } else {
                String nextLink;
                for (int i = 0; i < xmlItemHandler.size(); i++) {
                    // Spaces are encoded as %20 so the values can be used as URLs; without a
                    // content tag a panel has no image.
                    nextContent = contentTag == null ? null : xmlItemHandler.getValueForIndex(i, contentTag.identifier).replace(" ", "%20");
                    // Link values get the same space encoding; without a link tag the panel has no
                    // link.
                    nextLink = xmlFeed._linkTag == null ? null : xmlItemHandler.getValueForIndex(i, xmlFeed._linkTag.identifier).replace(" ", "%20");
                    boolean isRedirect = redirectEntryYesValue != null && redirectEntryYesValue.equals(xmlItemHandler.getValueForIndex(i, redirectTag.identifier));
                    feedItems.add(new FeedPanel(xmlFeed, nextContent, nextLink, isRedirect, i));
                }
            }

            return feedItems;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            final Map<String, String> baseHeaders = super.getHeaders();
            ArrayMap<String, String> headers = new ArrayMap<>(baseHeaders == null ? 1 : 1 + baseHeaders.size());
            if (baseHeaders != null) {
                headers.putAll(baseHeaders);
            }
            headers.put("Accept", "*/*");

            return headers;
        }
    }

    public int getLimit() {
        return _limit;
    }

    public boolean isScaleFill() {
        return _isScaleFill;
    }

    public int getSize() {
        return _size;
    }

    public DotLocation getDotLocation() {
        return _dotLocation;
    }

    /**
     * Milliseconds, already converted in the constructor.
     */
    public long getSwitchDuration() {
        return _switchDuration;
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean inContainerView) {
        // Inline and selected views use the same fragment, sized by the content area height;
        // inContainerView is not consulted.
        return XmlFeedFragment.newInstance(this, featureSupport.getContentAreaHeight());
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // Selection with the external detail type is refused with a logged error, and nothing
        // opens.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, XmlFeedFragment.newInstance(this, featureSupport.getContentAreaHeight()));
        } else {
            Log.e("XmlFeed", "Xml Feed Feature cannot be used with external detail display type.");
        }
    }

    /**
     * Dot placement, keyed by the integer codes used in the dots_location setting; convert()
     * supplies the code that REVERSEMAP indexes.
     */
    public enum DotLocation implements EnumConverter<DotLocation, Integer> {
        HIDDEN(0),
        ABOVE(1),
        TOP(2),
        BOTTOM(3),
        BELOW(4);

        private final int _value;
        DotLocation(int value) {
            _value = value;
        }

        /**
         * Built from each constant's convert() value, so getForValue(3) yields BOTTOM.
         */
        public static final ReverseEnumMap<DotLocation, Integer> REVERSEMAP = new ReverseEnumMap<>(DotLocation.class);
        public static DotLocation getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }
}
