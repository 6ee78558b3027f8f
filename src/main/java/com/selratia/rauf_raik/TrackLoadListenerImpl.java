/*
 * Relays a metadata lookup for one AudioItem, passing a successful load straight to showTrackInfo
 * on the outer Audio565249.
 */
package com.selratia.rauf_raik;

/**
 * A LookupCallback implementation for a metadata loading task.
 */
final class TrackLoadListenerImpl implements MetadataTask.LookupCallback {
	final Audio565249 outer;
	final AudioItem item;

	TrackLoadListenerImpl(Audio565249 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onLoadFailed(String responseBody, int statusCode) {
		// Only codes -3 and -1 store the response body in lastBadHtml; other failures leave it
		// unchanged.
		if (statusCode == -3 || statusCode == -1) {
			outer.lastBadHtml = responseBody;
		}
	}
}
