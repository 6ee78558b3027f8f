package com.selratia.rauf_raik;

final class Audio565239$PlaylistListener implements OnlineMetadataTask.LookupCallback {

	final Audio565239 owner;
	final AudioItem item;
	
	Audio565239$PlaylistListener(Audio565239 audio565239, AudioItem audioitem) {
		owner = audio565239;
		item = audioitem;
	}

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -1 and -3 keep the stream URL on the owner; any other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1) owner.lastBadHtml = html;
    }
}
