/*
 * Picks the ad a stream's preroll stands for and tells the player through exactly one
 * PrerollListener call. doPreroll first applies a per-id play limit kept in a static map shared by
 * every call, then records the start time and dispatches on the preroll kind. Most kinds call the
 * listener at once. VAST and XML feed kinds fetch XML through Volley, tagged with TAG, and flatten
 * it with FirstValues into a map that a callback turns into the listener call. confirm sends an
 * untagged GET, and cancelAll drops the tagged feed fetches.
 */
package com.quavaren.wallaby;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseLongArray;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.volley.DefaultHandlerXmlRequest;
import com.quavaren.wallaby.data.Preroll;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Works out the ad a stream's preroll stands for and hands it to the player through its
 * PrerollListener; every path ends in exactly one listener call, except a request cancelled by
 * cancelAll.
 */
public final class PrerollManager {

    /**
     * Each method is one way the player can show a preroll; null arguments stand where there is
     * nothing to give, as with the confirmation link from playQuavaren and the link from the xapp
     * case.
     */
    public interface PrerollListener {
        /**
         * isCompanionImage says whether companionLink is an image; the VAST path always passes
         * true.
         */
        void playAudioPreroll(String link, String companionLink, String confirmationLink, boolean isCompanionImage);

        void playDfpVideoPreroll(String link);

        void playPelrorio();

        void playNoPreroll();

        void playTritonInterstitial();

        void playVideoPreroll(String url, String confirmationLink);

        void playVideoWithLinkPreroll(String url, String buttonLink, String buttonText, boolean isExternal);

        void playXappPreroll(String link);
    }

    /**
     * Also the Volley tag set on preroll feed requests, which cancelAll matches.
     */
    private static final String TAG = "PrerollManager";
    // When each preroll id last started, for its limit
    private static final SparseLongArray _lastPlayed = new SparseLongArray();

    private PrerollManager() {
    }

    /**
     * The listener may be called before this returns for the direct kinds, or later when a queued
     * feed request completes for the VAST and XML feed kinds.
     */
    public static void doPreroll(Preroll preroll, RequestQueue requestQueue, PrerollListener listener) {
        // limit 0 plays the preroll every time, -1 only once, a positive value at most once in
        // that many minutes.
        long now = System.currentTimeMillis();
        // SparseLongArray returns 0 for an id it has not seen, so 0 means never played.
        long last = _lastPlayed.get(preroll.getId());
        // With limit 5 and a last play 3 minutes ago, 180000 < 300000 gives no preroll; after 6
        // minutes, 360000 is not below 300000 and it plays. Limit 0 gives a bound of 0, so it
        // always plays, and a negative limit blocks every play after the first. The 60000L keeps
        // the product in long arithmetic.
        if (last != 0 && (preroll.getLimit() < 0 || now - last < preroll.getLimit() * 60000L)) {
            listener.playNoPreroll();
            return;
        }
        // The time is stored before the outcome is known, so a preroll whose feed fails or comes
        // back empty still counts as played for its limit.
        _lastPlayed.put(preroll.getId(), now);

        // The checks run in this order, so a preroll that matches several kinds takes the first
        // one that matches.
        if (preroll.isQuavaren()) {
            playQuavaren(preroll, listener);
        } else if (preroll.isVast() || preroll.isAbacast()) {
            // VAST and Abacast prerolls both read the VAST link and the same element names.
            // FirstValues keeps only the first MediaFile, so when there are several media files
            // the first one is played.
            request(preroll.getVastLink(), requestQueue, listener, vast -> {
                String media = vast.get("MediaFile");
                // The type attribute arrives under the key element@attribute built by FirstValues.
                String type = vast.get("MediaFile@type");
                if (TextUtils.isEmpty(media)) {
                    listener.playNoPreroll();
                } else if (type != null && type.startsWith("video/")) {
                    listener.playVideoPreroll(media, vast.get("Impression"));
                } else {
                    // StaticResource is passed as an image companion, and Impression serves as the
                    // confirmation link.
                    listener.playAudioPreroll(media, vast.get("StaticResource"), vast.get("Impression"), true);
                }
            });
        } else if (preroll.isQuavarenXml()) {
            // The feed's elements fill a new Preroll that keeps the original's id, wifi-only flag
            // and limit, and then go through the same choice as a direct preroll. Missing elements
            // leave null fields. web_link_external is false unless its text is "true", ignoring
            // case.
            request(preroll.getXmlFeed().link, requestQueue, listener, feed -> playQuavaren(
                    new Preroll(preroll.getId(), preroll.isWifiOnly(), preroll.getLimit(),
                            feed.get("audio_link"), feed.get("video_link"), feed.get("web_link"),
                            feed.get("web_link_text"), Boolean.parseBoolean(feed.get("web_link_external")),
                            feed.get("image_link")), listener));
        } else if (preroll.isXapp()) {
            listener.playXappPreroll(null);
        } else if (preroll.isDfp()) {
            listener.playDfpVideoPreroll(preroll.getDfpLink());
        } else if (preroll.isTriton()) {
            listener.playTritonInterstitial();
        } else if (preroll.isPelrorio()) {
            listener.playPelrorio();
        } else {
            // Every other kind still ends in one listener call.
            listener.playNoPreroll();
        }
    }

    /**
     * Reports a played preroll to its confirmation link. Not tagged, so cancelAll leaves it be.
     */
    public static void confirm(String link, RequestQueue requestQueue) {
        // A null or empty link sends nothing.
        if (!TextUtils.isEmpty(link)) {
            // The response body is ignored, and a failure is only logged; it never reaches a
            // listener.
            requestQueue.add(new StringRequest(Request.Method.GET, link, response -> { },
                    error -> Log.w(TAG, "confirm failed: " + link, error)));
        }
    }

    public static void cancelAll(RequestQueue requestQueue) {
        // Volley delivers neither a response nor an error for a cancelled request, so a preroll
        // whose feed is cancelled here gets no listener call.
        requestQueue.cancelAll(TAG);
    }

    /**
     * A video link takes priority over audio when both are set, and a web link only matters when
     * there is a video.
     */
    private static void playQuavaren(Preroll preroll, PrerollListener listener) {
        if (!TextUtils.isEmpty(preroll.getVideoLink())) {
            if (!TextUtils.isEmpty(preroll.getWebLink())) {
                listener.playVideoWithLinkPreroll(preroll.getVideoLink(), preroll.getWebLink(),
                        preroll.getWebLinkText(), preroll.isWebLinkExternal());
            } else {
                // Direct prerolls have no confirmation link.
                listener.playVideoPreroll(preroll.getVideoLink(), null);
            }
        } else {
            // Without audio the companion image or page is the whole preroll.
            listener.playAudioPreroll(preroll.getAudioLink(), preroll.getCompanionLink(), null,
                    preroll.isCompanionImage());
        }
    }

    /**
     * Fetches link as XML, parses it with a new FirstValues and hands the map to onValues on
     * success. An empty link or any request error ends in playNoPreroll instead.
     */
    private static void request(String link, RequestQueue requestQueue, PrerollListener listener,
                                Response.Listener<Map<String, String>> onValues) {
        if (TextUtils.isEmpty(link)) {
            listener.playNoPreroll();
            return;
        }
        // A fresh handler for each request keeps values from one feed out of another.
        FirstValues values = new FirstValues();
        DefaultHandlerXmlRequest request = new DefaultHandlerXmlRequest(link, values,
                handler -> onValues.onResponse(values.values), error -> {
                    Log.w(TAG, "preroll request failed: " + link, error);
                    listener.playNoPreroll();
                });
        // The tag lets cancelAll drop this request.
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Keeps the first text of each element, and its attributes as "element@attribute".
     */
    private static final class FirstValues extends DefaultHandler {
        /**
         * Keys are qName, or qName@attribute qName; both writers use putIfAbsent, so the first
         * occurrence of a key wins.
         */
        final Map<String, String> values = new HashMap<>();
        /**
         * Holds the text of the element being read; it is cleared at every start and end tag.
         */
        final StringBuilder _text = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Clearing here drops parent text read before a child, so for <a>x<b>y</b>z</a> the
            // map gets b = y and a = z.
            _text.setLength(0);
            for (int i = 0; i < attributes.getLength(); i++) {
                // Each element's attributes are stored as it starts, so the first element carrying
                // a given attribute supplies it, for example MediaFile@type.
                values.putIfAbsent(qName + '@' + attributes.getQName(i), attributes.getValue(i));
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may split one text node across several calls, so the pieces are appended.
            _text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Whitespace-only text, such as indentation between tags, is not stored, so an element
            // holding only child elements gets no entry.
            String text = _text.toString().trim();
            if (!text.isEmpty()) {
                values.putIfAbsent(qName, text);
            }
            _text.setLength(0);
        }
    }
}
