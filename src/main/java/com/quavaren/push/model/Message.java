/*
 * Immutable push message: a required id and body plus an optional link URL and media URL. It
 * implements Parcelable so it can travel between Android components, and equals and hashCode
 * compare all four fields so copies rebuilt from a parcel equal the original.
 */
package com.quavaren.push.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

public class Message implements Parcelable {

    public final String id;
    public final String body;
    public final String linkUrl;
    public final String mediaUrl;

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            // Reads the four strings in the same order writeToParcel writes them; reordering
            // either side swaps fields.
            return new Message(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Only id and body are marked non-null; the two URLs may be null.
     */
    public Message(@NonNull String id, @NonNull String body, String linkUrl, String mediaUrl) {
        this.id = id;
        this.body = body;
        this.linkUrl = linkUrl;
        this.mediaUrl = mediaUrl;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getBody() {
        return body;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    @Override
    public String toString() {
        return "Message{" +
                "id=" + id +
                ", body='" + body + '\'' +
                ", linkUrl='" + linkUrl + '\'' +
                ", mediaUrl='" + mediaUrl + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(body);
        dest.writeString(linkUrl);
        dest.writeString(mediaUrl);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Message message = (Message) o;
        // Objects.equals lets null URLs compare equal to each other.
        return Objects.equals(id, message.id) && Objects.equals(body, message.body) && Objects.equals(linkUrl, message.linkUrl) && Objects.equals(mediaUrl, message.mediaUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, keeping equal messages in the same hash bucket.
        return Objects.hash(id, body, linkUrl, mediaUrl);
    }
}
