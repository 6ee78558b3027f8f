package com.selratia.rauf_raik;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: what the list shows, where the player finds it, and the tags that a
 * track info lookup fills in.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, as named in a screen's track_types array.
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file at a URL: streamed, or played from the download cache. */
        FILE,
        /** A live stream, which is never cached. */
        STREAM,
        /** A podcast RSS feed, which the expander turns into the feed's items. */
        PODCAST;

        public boolean isLive() {
            return this == STREAM;
        }

        /** Unknown names are plain files. */
        public static TrackType of(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String uri;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType source;

    public AudioItem(String title, String uri, String description, TrackType source) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.source = source;
    }

    /** A non-null "no item" that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** Whether the track can go into the download cache; live streams are excluded by callers. */
    public boolean isDownloadable() {
        return source == TrackType.FILE || source == TrackType.STREAM;
    }

    /** Whether the track has a URL that is worth sharing. */
    public boolean hasUrl() {
        return !isAsset() && uri != null && uri.contains("://");
    }

    /** Same track: the same location. */
    public boolean matches(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
