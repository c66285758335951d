/*
 * A mutable value object with public fields. Equality is by value, so two settings can be compared
 * to detect a change, and they travel between components as a Parcelable. The fields are written
 * to and read from the parcel in the same fixed order. A new field therefore has to be added to
 * writeToParcel, createFromParcel, equals and hashCode together.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * The ad shown at launch: a Google app open ad or interstitial from _adUnit, or an image or web
 * page (_link) in a preroll dialog that closes itself after _duration seconds (0 leaves it open)
 * and whose image opens _webLink when tapped.
 */
public class SplashAdSettings implements Parcelable {
    public static final String TYPE_APP_OPEN = "app_open";
    public static final String TYPE_INTERSTITIAL = "interstitial";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_WEB = "web";

    public String _type;
    public String _adUnit;
    public String _link;
    public String _webLink;
    public int _duration;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SplashAdSettings that = (SplashAdSettings) o;
        // All five fields take part. Objects.equals counts two null strings as equal, so unset
        // settings compare equal.
        return _duration == that._duration &&
                Objects.equals(_type, that._type) &&
                Objects.equals(_adUnit, that._adUnit) &&
                Objects.equals(_link, that._link) &&
                Objects.equals(_webLink, that._webLink);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal settings always give equal hashes.
        return Objects.hash(_type, _adUnit, _link, _webLink, _duration);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as createFromParcel.
        dest.writeString(_type);
        dest.writeString(_adUnit);
        dest.writeString(_link);
        dest.writeString(_webLink);
        dest.writeInt(_duration);
    }

    public static final Parcelable.Creator<SplashAdSettings> CREATOR = new Parcelable.Creator<SplashAdSettings>() {
        @Override
        public SplashAdSettings createFromParcel(Parcel source) {
            // Fields start as null and 0 and are filled in write order. Reading out of order would
            // shift values into the wrong fields, with no error.
            SplashAdSettings settings = new SplashAdSettings();
            settings._type = source.readString();
            settings._adUnit = source.readString();
            settings._link = source.readString();
            settings._webLink = source.readString();
            settings._duration = source.readInt();
            return settings;
        }

        @Override
        public SplashAdSettings[] newArray(int size) {
            // Parcelable.Creator needs this so typed arrays of settings can be unparcelled.
            return new SplashAdSettings[size];
        }
    };
}
