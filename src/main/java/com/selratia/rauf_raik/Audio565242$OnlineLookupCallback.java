/*
 * A successful lookup passes the metadata, together with the item captured at construction, to the
 * outer object's showTrackInfo. Errors show nothing to the user.
 */
package com.selratia.rauf_raik;

final class Audio565242$OnlineLookupCallback implements OnlineMetadataTask.LookupCallback {
	final Audio565242 outer;

	private final AudioItem item;

	Audio565242$OnlineLookupCallback(Audio565242 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String error, int errCode) {
		// Only codes -3 and -1 set lastBadHtml; all other codes are ignored.
		if(errCode == -3 || errCode == -1) {
			outer.lastBadHtml = error;
		}
	}
}
