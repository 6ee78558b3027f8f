package com.selratia.rauf_raik;

/**
 * Closes dialog 3, copies the lookup result into the outer fields and opens dialog 2.
 */
final class Audio565242$17 implements TrackInfoCallback {
	final Audio565242 outer;

	private final AudioItem item;

	Audio565242$17(Audio565242 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopLookup();
		outer.trackTitle = item.title;
		// A null result leaves artist, album and year empty rather than keeping values from a
		// previous track.
		if(trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackComment = "";
		outer.trackPath = item.path;
		outer.fillTrackInfo();
		// Set before updateControls so the controls reflect that the info is shown.
		outer.trackInfoShown = true;
		outer.updateControls();
		outer.showDialog(2);
	}
}
