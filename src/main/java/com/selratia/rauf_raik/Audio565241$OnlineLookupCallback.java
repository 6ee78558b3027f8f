/*
 * A lookup callback tied to one AudioItem: loaded metadata is passed with that item to
 * Audio565241.access$3300. A failed lookup stores the returned HTML in lastBadHtml for the two
 * error codes tested below, and is otherwise dropped.
 */
package com.selratia.rauf_raik;

final class Audio565241$OnlineLookupCallback implements OnlineMetadataTask.LookupCallback {

	final Audio565241 Audio565241$;
	final AudioItem item;

	Audio565241$OnlineLookupCallback(Audio565241 audio565241, AudioItem audioItem) {
		this.Audio565241$ = audio565241;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio565241.access$3300(Audio565241$, item, metadata);
	}

	@Override
	public final void onLookupError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the stream URL.
		if (errorCode == -3 || errorCode == -1) {
			Audio565241$.lastBadHtml = html;
		}
	}

}
