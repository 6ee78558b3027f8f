/*
 * Handles a TrackInfo result by closing dialog 3 and clearing the pending task and item. It copies
 * the item's title and description, plus the artist, album and year from the result, into the
 * outer object, resets the scroll and opens dialog 2.
 */
package com.selratia.rauf_raik;

final class Audio565242$AssetLookupCallback implements TrackInfoCallback {
	final Audio565242 outer;

	private final AudioItem item;

	Audio565242$AssetLookupCallback(Audio565242 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.metadataTask = null; outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank, which matches the fallback in
		// AssetErrorRunnable.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
	}
}
