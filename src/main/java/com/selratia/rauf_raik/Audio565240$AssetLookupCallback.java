/*
 * Takes the tags an asset lookup read for item and fills the owner's track info fields from them,
 * with title and description from the item itself, then closes dialog 3 and shows dialog 2.
 */
package com.selratia.rauf_raik;

final class Audio565240$AssetLookupCallback implements TrackInfoCallback {
    final Audio565240 owner;
    final AudioItem item;

    Audio565240$AssetLookupCallback(Audio565240 audio565240, AudioItem audioitem) {
        this.owner = audio565240;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result means the tags could not be read, so artist, album and year become blank;
        // a non-null result can still carry null tags.
        if (trackinfo != null) {
            TrackInfo trackinfo1 = trackinfo;
            owner.trackInfoArtist = trackinfo1.artist;
            owner.trackInfoAlbum = trackinfo1.album;
            owner.trackInfoYear = trackinfo1.year;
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
