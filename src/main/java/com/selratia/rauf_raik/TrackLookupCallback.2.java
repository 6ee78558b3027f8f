package com.selratia.rauf_raik;

final class TrackLookupCallback implements MetadataTask.LookupCallback {
    final Audio565245 audio;

    final AudioItem item;

    TrackLookupCallback(Audio565245 container, AudioItem newItem) {
        this.audio = container;
        this.item = newItem;
    }

    @Override
    public final void onLookupComplete(TrackInfo2 trackInfo) {
        audio.lookupFinished(this.item, trackInfo);
    }

    @Override
    public final void onLookupFailed(String html, int failureCode) {
        // The returned HTML is kept in lastBadHtml only for failure codes -3 and -1. Other
        // failures are ignored.
        if ((failureCode == -3) || (failureCode == -1)) {
            this.audio.lastBadHtml = html;
        }
    }
}
