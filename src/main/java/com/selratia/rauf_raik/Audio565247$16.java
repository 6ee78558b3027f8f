package com.selratia.rauf_raik;

final class Audio565247$16 implements OnlineMetadataTask.LookupCallback {
    final AudioItem val$item;
    final Audio565247 this$0;

    Audio565247$16(Audio565247 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        this.this$0.showShoutcastInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String requestKey, int type) {
        // Only error types -3 and -1 record the request key in lastBadHtml; all other types are
        // ignored.
        if (type == -3 || type == -1) {
            this.this$0.lastBadHtml = requestKey;
        }
    }
}
