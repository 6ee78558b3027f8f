package com.selratia.rauf_raik;

final class Audio565240$16 implements OnlineMetadataTask.LookupCallback {
    final Audio565240 this$0;
    final AudioItem val$item;

    Audio565240$16(Audio565240 audio565240, AudioItem audioitem) {
        this.this$0 = audio565240;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata) {
        this$0.showTrackInfoDialog(val$item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -1 and -3 keep the stream URL in lastBadHtml. Other codes are
        // ignored.
        if (i == -1 || i == -3) {
            this$0.lastBadHtml = s;
        }
    }
}
