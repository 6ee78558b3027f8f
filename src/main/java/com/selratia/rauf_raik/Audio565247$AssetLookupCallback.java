/*
 * Ends an asset lookup for item by clearing the owner's pending task and item, filling its track
 * info fields and resetting the scroll offset to zero before dialog 2 is shown.
 */
package com.selratia.rauf_raik;

final class Audio565247$AssetLookupCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio565247 owner;

    Audio565247$AssetLookupCallback(Audio565247 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A failed read arrives as null and leaves artist, album and year blank; the Shoutcast
        // field is blank in both cases.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
