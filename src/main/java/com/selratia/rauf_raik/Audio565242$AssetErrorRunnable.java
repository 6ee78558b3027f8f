/*
 * Closes dialog 3, clears the outer object's pending metadata task and item, and scrolls track
 * info back to the top. It then copies the item's title and description into the track-info
 * fields, blanks the rest, marks track info as showing and opens dialog 2.
 */
package com.selratia.rauf_raik;

/**
 * Fallback that shows dialog 2 with only title and description, leaving the other fields blank.
 */
final class Audio565242$AssetErrorRunnable implements Runnable {
	final Audio565242 outer;

	private final AudioItem item;

	Audio565242$AssetErrorRunnable(Audio565242 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null; outer.trackInfoItem = null;
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
