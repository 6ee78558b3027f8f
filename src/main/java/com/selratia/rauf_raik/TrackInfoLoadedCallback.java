/*
 * Takes a track-info lookup result, clears the owner's pending lookup, copies the item's title and
 * description and the result's artist, album and year into the owner, then closes dialog 3 and
 * shows dialog 2.
 */
package com.selratia.rauf_raik;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio565238 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio565238 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Fields are set after the pending lookup is cleared, and the scroll offset is reset
        // before showDialog(2).
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set blank instead of
        // left over from an earlier item.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
