/*
 * Receives the result of a track-info lookup for one AudioItem and shows it. Dialog 3 is removed,
 * the title and description come from the item, and artist, album and year come from the
 * TrackInfo, or are blanked when it is null, before dialog 2 is shown.
 */
package com.selratia.rauf_raik;

final class Audio565241$AssetLookupCallback implements TrackInfoCallback {

	final Audio565241 Audio565241$;
	final AudioItem item;

	Audio565241$AssetLookupCallback(Audio565241 audio565241, AudioItem audioItem) {
		this.Audio565241$ = audio565241;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		Audio565241$.removeDialog(3);
		Audio565241.access$5300(Audio565241$);
		Audio565241$.trackInfoTitle = item.title;
		if (trackInfo != null) {
			Audio565241$.trackInfoArtist = trackInfo.artist;
			Audio565241$.trackInfoAlbum = trackInfo.album;
			Audio565241$.trackInfoYear = trackInfo.year;
		}
		else {
			Audio565241$.trackInfoArtist = "";
			Audio565241$.trackInfoAlbum = "";
			Audio565241$.trackInfoYear = "";
		}
		Audio565241$.trackInfoShoutcast = "";
		Audio565241$.trackInfoDescription = item.description;
		Audio565241.access$5100(Audio565241$);
		Audio565241$.trackInfoShowing = true;
		Audio565241.access$5500(Audio565241$);
		Audio565241$.showDialog(2);
	}
}
