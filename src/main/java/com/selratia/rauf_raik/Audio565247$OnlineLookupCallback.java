/*
 * Hands an online lookup's metadata for item to the owner's showShoutcastInfo; an error of type -1
 * or -3 stores requestKey in lastBadHtml, and other types change nothing.
 */
package com.selratia.rauf_raik;

final class Audio565247$OnlineLookupCallback implements OnlineMetadataTask.LookupCallback {
    final AudioItem item;
    final Audio565247 owner;

    Audio565247$OnlineLookupCallback(Audio565247 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        this.owner.showShoutcastInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String requestKey, int type) {
        if (type == -3 || type == -1) {
            this.owner.lastBadHtml = requestKey;
        }
    }
}
