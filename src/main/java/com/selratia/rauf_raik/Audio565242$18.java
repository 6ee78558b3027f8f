package com.selratia.rauf_raik;

/**
 * Fallback that shows dialog 2 with only title and path, leaving the other fields blank.
 */
final class Audio565242$18 implements Runnable {
	final Audio565242 outer;

	private final AudioItem item;

	Audio565242$18(Audio565242 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.stopLookup();
		outer.updateControls();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackPath = item.path;
		outer.fillTrackInfo();
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
