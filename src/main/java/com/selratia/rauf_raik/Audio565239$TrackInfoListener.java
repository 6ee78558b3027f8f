/*
 * Takes a track-info lookup result, removes dialog 3 and clears the owner's pending task and item.
 * It then fills the owner's track-info fields, resets the scroll offset and shows dialog 2. A null
 * result leaves artist, album and year empty, while title and description still come from the
 * item.
 */
package com.selratia.rauf_raik;

final class Audio565239$TrackInfoListener implements TrackInfoCallback {

	final Audio565239 owner;
	final AudioItem item;
	
	Audio565239$TrackInfoListener(Audio565239 audio565239, AudioItem audioitem) {
		owner = audio565239;
		item = audioitem;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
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
