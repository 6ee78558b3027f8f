package com.selratia.rauf_raik;

/**
 * This shows the track info dialog with only the item's title and description, leaving every tag
 * field blank.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_SEARCHING = 3;

    private final Audio565246 audio;
    private final AudioItem item;

    TrackInfoFallbackRunnable(Audio565246 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(DIALOG_SEARCHING);
        audio.cancelSearching();
        // The previous track info is cleared before the new fields are set.
        audio.clearLastTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.restoreOldView();
        audio.showingTrackInfo = true;
        audio.showDialog(DIALOG_TRACK_INFO);
    }
}
