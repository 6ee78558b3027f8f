/*
 * Shows track info built from the item alone: it removes dialog 3, clears the pending task and
 * item, and resets the scroll offset. It then takes the title and description from the item,
 * empties the other fields and shows dialog 2.
 */
package com.selratia.rauf_raik;

final class Audio565239$TrackInfoRunnable implements Runnable {

	final Audio565239 owner;
	final AudioItem item;
	
	Audio565239$TrackInfoRunnable(Audio565239 audio565239, AudioItem audioitem) {
		owner = audio565239;
		item = audioitem;
	}
	
    @Override
    public final void run() {
        owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
