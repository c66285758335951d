/*
 * Represents a place with contact details, an optional LatLng and a mutable distance, and passes
 * it through a Parcel. Callers set the distance from a reference point with setDistance and then
 * sort; compareTo puts the nearest items first. The distance stays 0 until it is set, so an item
 * never measured sorts as if it were at the reference point.
 */
package com.quavaren.wallaby.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class LocationItem implements Parcelable, Comparable<LocationItem> {

    public final String _id;
    public final String _name;
    public final String _link;
    public final String _subtitle;
    public final String _description;
    public final String _address;
    public final String _phone;
    public final LatLng _location;
    public final String _imageLink;
    /**
     * Metres from the last point passed to setDistance. It is not final because it is filled in
     * after construction.
     */
    public float _distance;

    public LocationItem(final String id,
                        final String name,
                        final String link,
                        final String subtitle,
                        final String description,
                        final String address,
                        final String phone,
                        final LatLng location,
                        final String imageLink) {
        _id = id;
        _name = name;
        _link = link;
        _subtitle = subtitle;
        _description = description;
        _address = address;
        _phone = phone;
        _location = location;
        _imageLink = imageLink;
    }

    public static final Parcelable.Creator<LocationItem> CREATOR = new Parcelable.Creator<LocationItem>() {
        @Override
        public LocationItem createFromParcel(final Parcel parcel) {
            return new LocationItem(parcel);
        }

        @Override
        public LocationItem[] newArray(final int size) {
            return new LocationItem[size];
        }
    };

    /**
     * Reads in the exact order that writeToParcel writes: the strings, with the image link before
     * the location, then a presence flag, then the distance.
     */
    public LocationItem(final Parcel in) {
        _id = in.readString();
        _name = in.readString();
        _link = in.readString();
        _subtitle = in.readString();
        _description = in.readString();
        _address = in.readString();
        _phone = in.readString();
        _imageLink = in.readString();

        // A flag of 1 means latitude and then longitude follow. A flag of 0 means no coordinates
        // were written.
        if (in.readByte() == 1) {
            _location = new LatLng(in.readDouble(), in.readDouble());
        } else {
            _location = null;
        }

        _distance = in.readFloat();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_link);
        dest.writeString(_subtitle);
        dest.writeString(_description);
        dest.writeString(_address);
        dest.writeString(_phone);
        dest.writeString(_imageLink);

        // The location may be null, so a presence byte comes before the two coordinates.
        if (_location != null) {
            dest.writeByte((byte) 1);
            dest.writeDouble(_location.latitude);
            dest.writeDouble(_location.longitude);
        } else {
            dest.writeByte((byte) 0);
        }

        // The distance travels with the item, so a sorted list keeps its order after unparceling.
        dest.writeFloat(_distance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return _name;
    }

    public String getLink() {
        return _link;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getDescription() {
        return _description;
    }

    public String getAddress() {
        return _address;
    }

    public String getPhone() {
        return _phone;
    }

    /** May be null */
    public LatLng getLocation() {
        return _location;
    }

    public float getDistance() {
        return _distance;
    }

    /**
     * A null point leaves the previous distance unchanged. Location.distanceBetween writes the
     * distance in metres into element 0 of the array.
     */
    public void setDistance(final LatLng from) {
        if (from != null) {
            final float[] distance = new float[1];
            Location.distanceBetween(_location.latitude, _location.longitude, from.latitude, from.longitude, distance);
            _distance = distance[0];

        }
    }

    public String getImageLink() {
        return _imageLink;
    }

    @Override
    public int compareTo(final LocationItem another) {
        // Sorts by ascending distance. For example, 120.5 against 80.0 gives 1, so the farther
        // item sorts after the nearer one. Equal distances give 0.
        int result = 0;
        if (_distance < another._distance) {
            result = -1;

        } else if (_distance > another._distance) {
            result = 1;
        }
        return result;
    }
}
