/*
 * Holds one feed entry's text fields and links, plus a Date parsed from the raw date string, and
 * moves the entry between Parcel, JSON and plain constructor arguments. Every construction path
 * stores the raw date string and the optional pattern, then calls parseDateString, so _date is
 * always derived from those two strings. An empty date, a null date or one that no pattern can
 * parse becomes the epoch (time 0), and getDateString and compareTo treat that value as having no
 * date. Items sort newest first, and items with equal dates are ordered by title.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.quavaren.wallaby.ext.JSONObjectKt;

import java.util.Objects;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single item in a feed
 */
public class FeedItem implements Parcelable, Comparable<FeedItem>, Shareable {

    public static final String TAG = "FeedItem";

    /**
     * Fallback patterns, tried in this order after any pattern the feed supplies. All of them use
     * Locale.US, so English day and month names parse whatever the device locale is.
     */
    public final static SimpleDateFormat[] DATE_INPUT_FORMATS = new SimpleDateFormat[] {
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US),
            new SimpleDateFormat("MM/dd/yyyy", Locale.US),
    };
    private final static SimpleDateFormat PRETTY_OUTPUT_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a", Locale.US);

    public final String _id;
    public final String _title;
    public final String _link;
    /**
     * Optional SimpleDateFormat pattern that the feed supplies. It is tried before
     * DATE_INPUT_FORMATS, and it is kept so that _date can be rebuilt after parceling or JSON.
     */
    public final String _dateFormat;
    public final String _rawDateString;
    /**
     * Holds the epoch (getTime() == 0) when the raw string was empty or null, or when it matched
     * no pattern.
     */
    public final Date _date;
    public final String _author;
    public final String _subtitle;
    public final String _content;
    public final String _imageLink;
    /**
     * May be null; the nine-argument constructor passes null here.
     */
    public final String _mediaLink;

    public FeedItem(final String id,
                    final String title, 
                    final String link,
                    final String dateFormat, 
                    final String date, 
                    final String author,
                    final String subtitle,
                    final String content, 
                    final String imageLink) {
        this(id, title, link, dateFormat, date, author, subtitle, content, imageLink, null);
    }

    public FeedItem(final String id,
                    final String title,
                    final String link,
                    final String dateFormat,
                    final String date,
                    final String author,
                    final String subtitle,
                    final String content,
                    final String imageLink,
                    final String mediaLink)
    {
        _id = id;
        _title = title;
        _link = link;
        _dateFormat = dateFormat;
        _rawDateString = date;
        _date = parseDateString(date, dateFormat);
        _author = author;
        _subtitle = subtitle;
        _content = content;
        _imageLink = imageLink;
        _mediaLink = mediaLink;
    }

    /**
     * Returns the first successful parse, trying the caller's pattern first and then each entry of
     * DATE_INPUT_FORMATS. A ParseException or IllegalArgumentException is logged rather than
     * thrown, and the method returns new Date(0) in its place.
     */
    public static Date parseDateString(String dateString, String dateFormat)
    {
        SimpleDateFormat[] dateFormats = DATE_INPUT_FORMATS;
        if (dateFormat != null) {
            // The extra slot at index 0 makes the custom pattern win over the built-in ones.
            dateFormats = new SimpleDateFormat[DATE_INPUT_FORMATS.length + 1];
            try {
                dateFormats[0] = new SimpleDateFormat(dateFormat, Locale.US);
            } catch (IllegalArgumentException iae) {
                Log.d(TAG, "IllegalArgumentException while parsing date: " + iae.getMessage(), iae);
                // An invalid pattern returns the epoch at once, without trying the built-in
                // formats, even if one of them would match.
                return new Date(0);
            }
            System.arraycopy(DATE_INPUT_FORMATS, 0, dateFormats, 1, DATE_INPUT_FORMATS.length);
        }

        Date date = new Date(0); // This will be returned if the given date can't be parsed or is empty
        if (!TextUtils.isEmpty(dateString)) {
            try {
                String formatCompatibleDate = dateString;
                // A trailing literal Z is rewritten as an offset before any pattern sees the text,
                // so text ending "…05.000Z" becomes "…05.000+00:00".
                if (dateString.endsWith("Z")) {
                    formatCompatibleDate = dateString.substring(0, dateString.length() - 1) + "+00:00";
                }

                // Attempt to parse the date with each DateFormat, returning the first
                // successful parse or throwing the last ParseException
                ParseException lastException = null;
                // DateFormat.parse(String) needs only a matching prefix of the text, so an
                // earlier, shorter pattern can win over a later, more exact one.
                for (DateFormat df : dateFormats) {
                    try {
                        return df.parse(formatCompatibleDate);
                    } catch (ParseException ignored) {
                        lastException = ignored;
                    }
                }

                // lastException is null only when dateFormats is empty, and the non-empty static
                // array rules that out. Rethrowing sends the last failure to the log below.
                if (lastException != null) {
                    throw lastException;
                }
            } catch (ParseException pe) {
                Log.d(TAG, "DateParseException with input: " + dateString, pe);
            } catch (IllegalArgumentException iae) {
                Log.d(TAG, "IllegalArgumentException while parsing date: " + iae.getMessage(), iae);
            }
        }
        return date;
    }

    // If date string is empty or unable to be parsed, rawDateString (the raw string value from the feed) will be returned instead
    public String getDateString(final SimpleDateFormat inputFormat) {
        // Relies on the epoch value: a raw string of "soon" fails every pattern and leaves _date
        // at time 0, so "soon" itself is returned. A date that really falls at the epoch also
        // shows its raw text.
        return _date.getTime() == 0 ? _rawDateString : inputFormat.format(_date);
    }
    
    public String getId() {
        return _id;
    }
    
    public String getTitle() {
        return _title;
    }
    
    @Override
    public String getLink() {
    	// Falls back to the media link when the link is null or empty. getMediaLink does the
    	// reverse, so when only one of the two is set, both getters return it.
    	return TextUtils.isEmpty(_link) ? _mediaLink : _link;
    }

    public String getMediaLink() {
        return TextUtils.isEmpty(_mediaLink) ? _link : _mediaLink;
    }

    public boolean hasMediaLink() {
        return !TextUtils.isEmpty(_mediaLink);
    }
    
    public String getAuthor() {
        return _author;
    }
    
    public String getSubtitle() {
        return _subtitle;
    }
    
    public String getContent() {
        return _content;
    }
    
    public Date getDate() {
        return _date;
    }
    
    public String getImageLink() {
        return _imageLink;
    }

    @Override
    public String getFullMessage() {
        // The shared text is the title alone, and getSubject supplies no subject.
        return _title;
    }

    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FeedItem item = (FeedItem) o;
        // _date is left out because it is derived from _rawDateString and _dateFormat, which are
        // both compared here. hashCode uses the same ten fields.
        return Objects.equals(_id, item._id) &&
                Objects.equals(_title, item._title) &&
                Objects.equals(_link, item._link) &&
                Objects.equals(_dateFormat, item._dateFormat) &&
                Objects.equals(_rawDateString, item._rawDateString) &&
                Objects.equals(_author, item._author) &&
                Objects.equals(_subtitle, item._subtitle) &&
                Objects.equals(_content, item._content) &&
                Objects.equals(_imageLink, item._imageLink) &&
                Objects.equals(_mediaLink, item._mediaLink);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_id, _title, _link, _dateFormat, _rawDateString, _author, _subtitle, _content, _imageLink, _mediaLink);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The field order here must match the Parcel constructor exactly. _date is not written;
        // the reader parses it again.
        dest.writeString(_id);
        dest.writeString(_title);
        dest.writeString(_link);
        dest.writeString(_dateFormat);
        dest.writeString(_rawDateString);
        dest.writeString(_author);
        dest.writeString(_subtitle);
        dest.writeString(_content);
        dest.writeString(_imageLink);
        dest.writeString(_mediaLink);
    }

    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(final Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(final int size) {
            return new FeedItem[size];
        }
    };
    
    public FeedItem(final Parcel in) {
        _id = in.readString();
        _title = in.readString();
        _link = in.readString();
        _dateFormat = in.readString();
        _rawDateString = in.readString();
        // Rebuilt from the two strings just read, the same way the main constructor builds it.
        _date = parseDateString(_rawDateString, _dateFormat);
        _author = in.readString();
        _subtitle = in.readString();
        _content = in.readString();
        _imageLink = in.readString();
        _mediaLink = in.readString();
    }
    
    /**
     * Constructor for a FeedItem from JSON
     * @throws JSONException if the JSONObject does not contain the required data.
     */
    public FeedItem(final JSONObject jObj) throws JSONException {
        // getString throws JSONException if "id" is absent, so "id" is the one key that must be
        // present; the other keys are read through optStringNull.
        _id = jObj.getString("id");
        _title = JSONObjectKt.optStringNull(jObj, "t");
        _link = JSONObjectKt.optStringNull(jObj, "l");
        _dateFormat = JSONObjectKt.optStringNull(jObj, "df");
        _rawDateString = JSONObjectKt.optStringNull(jObj, "d");
        _date = parseDateString(_rawDateString, _dateFormat);
        _author = JSONObjectKt.optStringNull(jObj, "a");
        _subtitle = JSONObjectKt.optStringNull(jObj, "s");
        _content = JSONObjectKt.optStringNull(jObj, "c");
        _imageLink = JSONObjectKt.optStringNull(jObj, "i");
        _mediaLink = JSONObjectKt.optStringNull(jObj, "m");
    }

    /**
     * Writes the same short keys that the JSON constructor reads, so the two round-trip. putOpt
     * skips null values and leaves those keys out. If a put throws, the method returns null.
     */
    public JSONObject toJson() {
        final JSONObject jObj = new JSONObject();
        try {
            jObj.put("id", _id);
            jObj.putOpt("t", _title);
            jObj.putOpt("l", _link);
            jObj.putOpt("df", _dateFormat);
            jObj.putOpt("d", _rawDateString);
            jObj.putOpt("a", _author);
            jObj.putOpt("s", _subtitle);
            jObj.putOpt("c", _content);
            jObj.putOpt("i", _imageLink);
            jObj.putOpt("m", _mediaLink);
            return jObj;

        } catch (JSONException ignored) {
            return null;
        }
    }

    @Override
    public int compareTo(final FeedItem another) {
        // The operands are reversed so that later dates sort first. For example, items dated 2000
        // ms and 1000 ms give a negative result for the 2000 ms item, which places it first.
        int result = another._date.compareTo(_date);
        // The title tie-break applies only to real dates, so undated items compare equal to each
        // other and keep their input order under a stable sort.
        if (result == 0 && _date.getTime() != 0 && _title != null && another._title != null) {
            // If either title is null, the items keep comparing equal.
            result = _title.compareTo(another._title);
        }
        return result;
    }
    
}
