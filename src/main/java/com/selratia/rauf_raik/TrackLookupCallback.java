/*
 * Passes an online metadata lookup back to the owner: a result goes to showTrackInfo together with
 * the item, and only errors with code -3 or -1 keep the returned HTML in lastBadHtml.
 */
package com.selratia.rauf_raik;

final class TrackLookupCallback implements OnlineMetadataTask.LookupCallback {
    final Audio565238 owner;
    final AudioItem item;

    TrackLookupCallback(Audio565238 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // keep the stream URL for these two error codes
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
