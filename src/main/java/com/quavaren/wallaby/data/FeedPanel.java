/*
 * Describes one panel of a feature as either web content or an image with a link, together with an
 * open-externally flag and the panel's position. It carries all of these across a Parcel.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavaren.wallaby.feature.Feature;

public class FeedPanel implements Parcelable {

    public final Feature _feature;
    public final String _webContent;
    public final String _imageUrl;
    public final String _linkUrl;
    public final boolean _openExternal;
    public final int _panelIndex;

    /**
     * Web-content panel; the image URL and link URL stay null.
     */
    public FeedPanel(final Feature feature, final String webContent, final boolean openExternal, final int panelIndex) {
        _feature = feature;
        _webContent = webContent;
        _linkUrl = null;
        _imageUrl = null;
        _openExternal = openExternal;
        _panelIndex = panelIndex;
    }

    /**
     * Image panel; the web content stays null.
     */
    public FeedPanel(final Feature feature, final String imageUrl, final String linkUrl, final boolean openExternal, final int panelIndex) {
        _feature = feature;
        _webContent = null;
        _imageUrl = imageUrl;
        _linkUrl = linkUrl;
        _openExternal = openExternal;
        _panelIndex = panelIndex;
    }

    public Feature getFeature() {
        return _feature;
    }

    public String getWebContent() {
        return _webContent;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public String getLinkUrl() {
        return _linkUrl;
    }

    public int getPanelIndex() {
        return _panelIndex;
    }

    public boolean isOpenExternal() {
        return _openExternal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order here must match the Parcel constructor. The Feature is written as a nested
        // Parcelable, and the boolean as a byte: 1 for true, 0 for false.
        dest.writeParcelable(_feature, flags);
        dest.writeString(_webContent);
        dest.writeString(_imageUrl);
        dest.writeString(_linkUrl);
        dest.writeByte((byte) (_openExternal ? 1 : 0));
        dest.writeInt(_panelIndex);
    }

    public FeedPanel(final Parcel in) {
        // Uses this class's loader to find the Feature's Parcelable creator.
        _feature = in.readParcelable(FeedPanel.class.getClassLoader());
        _webContent = in.readString();
        _imageUrl = in.readString();
        _linkUrl = in.readString();
        // Only byte 1 reads as true, which matches what writeToParcel writes.
        _openExternal = in.readByte() == 1;
        _panelIndex = in.readInt();
    }

    public static final Parcelable.Creator<FeedPanel> CREATOR = new Parcelable.Creator<FeedPanel>() {
        @Override
        public FeedPanel createFromParcel(final Parcel in) {
            return new FeedPanel(in);
        }

        @Override
        public FeedPanel[] newArray(final int size) {
            return new FeedPanel[size];
        }
    };
}
