/*
 * Reads only the link setting from a feature's JSON; PrerollManager fetches that link and builds a
 * Preroll from the elements it returns.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

/**
 * Settings of an XML feed preroll: the feed at link describes a QuavaRen preroll, one element per
 * key of the QuavaRen settings (audio_link, video_link, web_link, web_link_text,
 * web_link_external, image_link).
 */
public class PrerollXmlFeed {

    public final String link;

    public PrerollXmlFeed(JsonObject settings) {
        // If this link ends up empty, PrerollManager plays no preroll for it.
        link = Feature.getSettingString("link", settings);
    }
}
