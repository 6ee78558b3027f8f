/*
 * Applies a finished track-info lookup to the audio object: it removes the searching dialog,
 * clears the pending lookup, fills the trackInfo fields from the item and result, then shows the
 * track-info dialog.
 */
package com.selratia.rauf_raik;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_SEARCHING = 3;

    private final Audio565246 audio;
    private final AudioItem item;

    TrackInfoDialogCallback(Audio565246 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        audio.removeDialog(DIALOG_SEARCHING);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(DIALOG_TRACK_INFO);
    }
}
