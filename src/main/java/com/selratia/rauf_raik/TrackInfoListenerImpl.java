/*
 * Handles arriving track info for one AudioItem: it removes dialog 3, cancels track load tasks,
 * fills the outer Audio565249's track info fields from the item and the result, then shows dialog
 * 2.
 */
package com.selratia.rauf_raik;

/**
 * A TrackInfoCallback implementation for receipt of track info, which may 
 * be null.
 */
final class TrackInfoListenerImpl implements TrackInfoCallback {
	final Audio565249 outer;
	final AudioItem item;

	TrackInfoListenerImpl(Audio565249 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo result) {
		outer.removeDialog(3);
		outer.cancelTrackLoadTasks();
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values left from an earlier track are
		// not shown.
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfo();
		outer.showingTrackInfo = true;
		outer.updatePlaylistView();
		outer.showDialog(2);
	}
}
