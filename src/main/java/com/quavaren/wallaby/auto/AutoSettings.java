/*
 * Holds the settings for the stream and podcast menus: whether each is shown, the menu names, grid
 * or list layout, whether images are shown, and a tree of podcast menu items. Values travel
 * through a Parcel. writeToParcel and CREATOR.createFromParcel must handle the same fields in the
 * same order, and a count of -1 marks a null item list. equals and hashCode cover every field,
 * including nested item lists, so two copies can be compared field by field.
 */
package com.quavaren.wallaby.auto;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

public class AutoSettings implements Parcelable {

    public boolean _showStreams;
    public String _streamMenuName;
    /**
     * Matched against the strings "automatic" and "custom"; any other value, including null, makes
     * showPodcasts return false.
     */
    public String _showPodcastsMode;
    public String _podcastMenuName;
    /**
     * Null and empty are kept apart: the parcel format preserves the difference, and in custom
     * mode showPodcasts returns false for a null list but true for an empty one.
     */
    public List<PodcastMenuItem> _podcastMenuItems;
    public boolean _streamsGrid;
    public boolean _podcastsGrid;
    public boolean _showStreamImages;
    public boolean _showPodcastImages;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AutoSettings that = (AutoSettings) o;
        // Item lists are compared with List.equals, which calls PodcastMenuItem.equals and so
        // descends into nested submenus.
        return _showStreams == that._showStreams &&
                _streamsGrid == that._streamsGrid &&
                _podcastsGrid == that._podcastsGrid &&
                _showStreamImages == that._showStreamImages &&
                _showPodcastImages == that._showPodcastImages &&
                Objects.equals(_streamMenuName, that._streamMenuName) &&
                Objects.equals(_showPodcastsMode, that._showPodcastsMode) &&
                Objects.equals(_podcastMenuName, that._podcastMenuName) &&
                Objects.equals(_podcastMenuItems, that._podcastMenuItems);
    }

    @Nullable
    public List<PodcastMenuItem> getPodcastMenuItems() {
        return _podcastMenuItems;
    }

    @Nullable
    public String getPodcastMenuName() {
        return _podcastMenuName;
    }

    @Nullable
    public String getStreamMenuName() {
        return _streamMenuName;
    }

    @Override
    public int hashCode() {
        // Folds in the same fields that equals compares, multiplying by 31 at each step, so equal
        // settings always produce equal hashes.
        int result = _showStreams ? 1 : 0;
        result = 31 * result + (_streamMenuName != null ? _streamMenuName.hashCode() : 0);
        result = 31 * result + (_showPodcastsMode != null ? _showPodcastsMode.hashCode() : 0);
        result = 31 * result + (_podcastMenuName != null ? _podcastMenuName.hashCode() : 0);
        result = 31 * result + (_podcastMenuItems != null ? _podcastMenuItems.hashCode() : 0);
        result = 31 * result + (_streamsGrid ? 1 : 0);
        result = 31 * result + (_podcastsGrid ? 1 : 0);
        result = 31 * result + (_showStreamImages ? 1 : 0);
        result = 31 * result + ( _showPodcastImages ? 1 : 0);
        return result;
    }

    public boolean isCustomPodcastMode() {
        return "custom".equals(_showPodcastsMode);
    }

    public boolean podcastsGrid() {
        return _podcastsGrid;
    }

    public boolean showPodcastImages() {
        return _showPodcastImages;
    }

    /**
     * && binds tighter than ||, so "automatic" is enough on its own, while "custom" also needs a
     * non-null item list. For example, mode "custom" with an empty list gives true, and with a
     * null list gives false.
     */
    public boolean showPodcasts() {
        return "automatic".equals(_showPodcastsMode) ||
                "custom".equals(_showPodcastsMode) &&
                        _podcastMenuItems != null;
    }

    public boolean showStreamImages() {
        return _showStreamImages;
    }

    public boolean showStreams() {
        return _showStreams;
    }

    public boolean streamsGrid() {
        return _streamsGrid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_showStreams ? 1 : 0);
        dest.writeString(_streamMenuName);
        dest.writeString(_showPodcastsMode);
        dest.writeString(_podcastMenuName);
        // A count of -1 lets the reader restore null rather than an empty list; a count of 0 means
        // an empty list.
        if (_podcastMenuItems == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(_podcastMenuItems.size());
            dest.writeTypedList(_podcastMenuItems);
        }
        dest.writeInt(_streamsGrid ? 1 : 0);
        dest.writeInt(_podcastsGrid ? 1 : 0);
        dest.writeInt(_showStreamImages ? 1 : 0);
        dest.writeInt(_showPodcastImages ? 1 : 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    public static final Parcelable.Creator<AutoSettings> CREATOR = new Parcelable.Creator<AutoSettings>() {
        @Override
        public AutoSettings createFromParcel(Parcel source) {
            AutoSettings settings = new AutoSettings();
            // Any value other than 1 reads as false, matching the 1/0 encoding on the write side.
            settings._showStreams = source.readInt() == 1;
            settings._streamMenuName = source.readString();
            settings._showPodcastsMode = source.readString();
            settings._podcastMenuName = source.readString();
            int size = source.readInt();
            // A negative count, written for a null list, leaves _podcastMenuItems null. Otherwise
            // the count only sets the ArrayList's initial capacity, and readTypedList fills it.
            if (size >= 0) {
                settings._podcastMenuItems = new ArrayList<>(size);
                source.readTypedList(settings._podcastMenuItems, PodcastMenuItem.CREATOR);
            }
            settings._streamsGrid = source.readInt() == 1;
            settings._podcastsGrid = source.readInt() == 1;
            settings._showStreamImages = source.readInt() == 1;
            settings._showPodcastImages = source.readInt() == 1;
            return settings;
        }

        @Override
        public AutoSettings[] newArray(int size) {
            return new AutoSettings[size];
        }
    };

    /**
     * One node of the podcast menu. It is a podcast, or, when _type is "menu", a submenu whose
     * children are held in _podcastMenuItems, so items form a tree of any depth.
     */
    public static class PodcastMenuItem implements Parcelable {
        public String _type;
        public int _featureId;
        public String _name;
        public List<PodcastMenuItem> _podcastMenuItems;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PodcastMenuItem that = (PodcastMenuItem) o;
            return _featureId == that._featureId && Objects.equals(_type, that._type) &&
                    Objects.equals(_name, that._name) &&
                    Objects.equals(_podcastMenuItems, that._podcastMenuItems);
        }

        public int getFeatureId() {
            return _featureId;
        }

        @NonNull
        public String getName() {
            return _name;
        }

        @Nullable
        public List<PodcastMenuItem> getPodcastMenuItems() {
            return _podcastMenuItems;
        }

        @Override
        public int hashCode() {
            int result = _type != null ? _type.hashCode() : 0;
            result = 31 * result + _featureId;
            result = 31 * result + (_name != null ? _name.hashCode() : 0);
            result = 31 * result + (_podcastMenuItems != null ? _podcastMenuItems.hashCode() : 0);
            return result;
        }

        /**
         * Any type other than "menu", including null, counts as a podcast.
         */
        public boolean isPodcast() {
            return !"menu".equals(_type);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(_type);
            dest.writeInt(_featureId);
            dest.writeString(_name);
            // Uses the same -1 convention as the outer settings; writeTypedList calls
            // writeToParcel on each child, so submenus are written recursively.
            if (_podcastMenuItems == null) {
                dest.writeInt(-1);
            } else {
                dest.writeInt(_podcastMenuItems.size());
                dest.writeTypedList(_podcastMenuItems);
            }
        }

        public static final Parcelable.Creator<PodcastMenuItem> CREATOR = new Parcelable.Creator<PodcastMenuItem>() {
            @Override
            public PodcastMenuItem createFromParcel(Parcel source) {
                PodcastMenuItem item = new PodcastMenuItem();
                item._type = source.readString();
                item._featureId = source.readInt();
                item._name = source.readString();
                int size = source.readInt();
                if (size >= 0) {
                    item._podcastMenuItems = new ArrayList<>(size);
                    // Passing this same CREATOR makes reading recurse into nested submenus,
                    // mirroring writeToParcel.
                    source.readTypedList(item._podcastMenuItems, PodcastMenuItem.CREATOR);
                }
                return item;
            }

            @Override
            public PodcastMenuItem[] newArray(int size) {
                return new PodcastMenuItem[size];
            }
        };
    }
}
