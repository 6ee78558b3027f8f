package com.selratia.rauf_raik;

final class Audio565240$OnlineLookupCallback implements OnlineMetadataTask.LookupCallback {
    final Audio565240 owner;
    final AudioItem item;

    Audio565240$OnlineLookupCallback(Audio565240 audio565240, AudioItem audioitem) {
        this.owner = audio565240;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata) {
        owner.showTrackInfoDialog(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -1 and -3 keep the stream URL in lastBadHtml. Other codes are
        // ignored.
        if (i == -1 || i == -3) {
            owner.lastBadHtml = s;
        }
    }
}
