package com.selratia.rauf_raik;

final class Audio565248$OnlineLookupCallback implements OnlineMetadataTask.LookupCallback {

    Audio565248$OnlineLookupCallback(Audio565248 listener,
                   AudioItem item)
    {
        owner = listener;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the stream URL on the owner; other failures are
        // dropped.
        if (errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = html;
    }

    final AudioItem item;
    final Audio565248 owner;
}
