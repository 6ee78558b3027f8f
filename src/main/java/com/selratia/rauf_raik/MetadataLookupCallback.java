package com.selratia.rauf_raik;

/**
 * Passes metadata lookup results for one item to its Audio565236 instance.
 */
final class MetadataLookupCallback implements OnlineMetadataTask.LookupCallback {
    final AudioItem item;
    final Audio565236 audio;
    
    MetadataLookupCallback(Audio565236 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata ti) {
        audio.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the stream URL on lastBadHtml; other codes are ignored.
        if (code == -3 ||
                code == -1) {
            audio.lastBadHtml = html;
        }
    }
}
