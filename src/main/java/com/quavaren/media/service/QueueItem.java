package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaDescriptionCompat;

/**
 * Identifiers and metadata for an item to play.
 */
public class QueueItem implements Parcelable {
	public final Uri _mediaUri;
	public final String _fileUri;
	public final String _mediaId;
	public final String _name;
	public final String _imageUri;
	/**
	 * The extras field is not set by either constructor; it is only filled in when read back from
	 * a parcel.
	 */
	public Bundle _extras;

	/**
	 * @param fileUri filename for the file storing downloaded data
	 * @param imageUri url of the image to show in the player
	 */
	public QueueItem(Uri mediaUri, String fileUri, String name, String imageUri) {
		this(mediaUri, fileUri, name, imageUri, null);
	}

	/**
	 * @param fileUri filename for the file storing downloaded data
	 * @param imageUri url of the image to show in the player
	 * @param mediaId	optional unique id for the item
	 */
	public QueueItem(Uri mediaUri, String fileUri, String name, String imageUri, String mediaId) {
		_mediaUri = mediaUri;
		_fileUri = fileUri;
		_name = name;
		_imageUri = imageUri;
		_mediaId = mediaId;
	}

	public String getFileUri() {
		return _fileUri;
	}
	
	public String getImageUri() {
		return _imageUri;
	}
	
	public String getMediaId() {
		return _mediaId;
	}

	public Uri getMediaUri() {
		return _mediaUri;
	}
	
	public String getName() {
		return _name;
	}

	public MediaDescriptionCompat.Builder toMediaDescriptionBuilder() {
		return new MediaDescriptionCompat.Builder()
				.setMediaId(_mediaId)
				.setTitle(_name)
				.setMediaUri(_mediaUri)
				.setIconUri(_imageUri != null ? Uri.parse(_imageUri) : null)
				.setExtras(_extras);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Identity depends only on the media URI, so two items with the same URI but a different name
	 * or file are treated as equal. A null media URI makes equals and hashCode throw.
	 */
	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o == null || getClass() != o.getClass()) return false;
			QueueItem item = (QueueItem) o;
			return _mediaUri.equals(item._mediaUri);
		}
		return true;
	}

	@Override
	public int hashCode() {
		return _mediaUri.hashCode();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(_mediaUri, flags);
		dest.writeString(_fileUri);
		dest.writeString(_name);
		dest.writeString(_imageUri);
		dest.writeString(_mediaId);
		// The write order must match createFromParcel exactly; extras are written last and may be
		// null.
		dest.writeBundle(_extras);
	}

	public static final Creator<QueueItem> CREATOR = new Creator<QueueItem>() {
		@Override
		public QueueItem createFromParcel(Parcel source) {
			Uri mediaUri = source.readParcelable(Uri.class.getClassLoader());
			String fileUri = source.readString();
			String name = source.readString();
			String imageUri = source.readString();
			String mediaId = source.readString();
			QueueItem item = new QueueItem(mediaUri, fileUri, name, imageUri, mediaId);
			item._extras = source.readBundle(QueueItem.class.getClassLoader());
			return item;
		}

		@Override
		public QueueItem[] newArray(int size) {
			return new QueueItem[size];
		}
	};
}
