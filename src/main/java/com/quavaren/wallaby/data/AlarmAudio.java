/*
 * Describes one alarm sound by id, display name, link and a stream flag, and converts it between
 * three forms: a compact JSON object with keys i, n, l and s, a Gson JsonObject read through
 * Feature helpers, and a Parcel. toJson and the JSONObject constructor use the same keys, and
 * writeToParcel and the Parcel constructor use the same field order, so each pair round-trips.
 * Equality rests on id and isStream, while sorting goes by name.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmAudio implements Comparable<AlarmAudio>, Parcelable {
    public final int id;
    public final boolean isStream;
    public final String link;
    public final String name;

    public AlarmAudio(int id, String name, String link, boolean isStream) {
        this.id = id;
        this.name = name;
        this.link = link;
        this.isStream = isStream;
    }

    public AlarmAudio(@NonNull JSONObject json) throws JSONException {
        this(json.getInt("i"), json.getString("n"), json.getString("l"), json.getBoolean("s"));
    }

    /**
     * Reads id, name and source through Feature helpers; a sound built this way always has
     * isStream false.
     */
    public AlarmAudio(@NonNull JsonObject json) {
        this(Feature.getSettingInt("id", json),
                Feature.getSettingString("name", json),
                Feature.getSettingString("source", json),
                false);
    }

    public AlarmAudio(Parcel parcel) {
        this.id = parcel.readInt();
        this.name = parcel.readString();
        this.link = parcel.readString();
        this.isStream = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        AlarmAudio that = (AlarmAudio) o;
        // Name and link take no part in equality, so two entries with the same id and stream flag
        // are equal even if their names or links differ.
        return this.id == that.id && this.isStream == that.isStream;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (isStream ? 1231 : 1237);
        return result;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("i", id);
        json.put("n", name);
        json.put("l", link);
        json.put("s", isStream);
        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.link);
        dest.writeInt(this.isStream ? 1 : 0);
    }

    public static final Creator<AlarmAudio> CREATOR = new Creator<AlarmAudio>() {
        @Override
        public AlarmAudio createFromParcel(Parcel source) {
            return new AlarmAudio(source);
        }

        @Override
        public AlarmAudio[] newArray(int size) {
            return new AlarmAudio[size];
        }
    };

    @Override
    public int compareTo(@NonNull AlarmAudio o) {
        // Sorts by name ignoring case, with null names placed before any non-null name; two null
        // names compare as equal.
        if (name == null) {
            return o.name == null ? 0 : -1;
        }
        if (o.name == null) return 1;

        return name.compareToIgnoreCase(o.name);
    }
}
