package com.selratia.rauf_raik;

/**
 * Passes online lookup results for item on to the outer screen.
 */
final class Audio565237$OnlineLookupCallback implements OnlineMetadataTask.LookupCallback {
    final Audio565237 outer;
    final AudioItem item;

    Audio565237$OnlineLookupCallback(Audio565237 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String text, int reason) {
        // The stream URL is kept in lastBadHtml only for reasons -3 and -1. Other reasons are ignored.
        if (reason == -3 || reason == -1) {
            outer.lastBadHtml = text;
        }
    }

}
