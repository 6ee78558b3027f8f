/*
 * Copies one item's title and description, plus the artist, album and year from a tag lookup, into
 * the outer Audio565237 screen's track fields. It does this after closing the screen's lookup
 * dialog and dropping its pending task and item.
 */
package com.selratia.rauf_raik;

final class Audio565237$AssetLookupCallback implements TrackInfoCallback {
    final Audio565237 outer;
    final AudioItem item;

    Audio565237$AssetLookupCallback(Audio565237 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before the fields are filled from item and the lookup result, then
     * dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(Audio565237.DIALOG_GETTING_TRACK_INFO);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackTitle = item.title;
        // A null result blanks artist, album and year, so no earlier track's tags remain.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // Shoutcast is blanked on both branches.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(Audio565237.DIALOG_TRACK_INFO);
    }
}
