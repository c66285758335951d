// Stand-in for the pelrorio audio-ad SDK's VASTMedia (not served by any registry): a VAST media file's URL.
package com.pelrorio.vast.model;

public class VASTMedia {
    public String url;
}
