package com.selratia.rauf_raik;

/**
 * A live stream's stats as its SHOUTcast-style 7.html page gives them. empty() is the one "no
 * data" instance; callers compare against it by identity.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** StreamStatus: non-zero while the source is on air. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    /** The arguments are in the page's field order. */
    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, or "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
