package com.selratia.rauf_raik;

final class TrackLookupCallback implements TrackLookup.LookupCallback {
    private final Audio565246 audio;
    private final AudioItem item;

    TrackLookupCallback(Audio565246 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackLookupResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String lastBadHtml, int responseCode) {
        // Only response codes -3 and -1 keep the page text; other errors are ignored here.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = lastBadHtml;
        }
    }
}
