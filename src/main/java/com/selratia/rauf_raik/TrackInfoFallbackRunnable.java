/*
 * Closes dialog 3, clears the container's pending task and item, and resets the scroll position.
 * It then opens dialog 2 showing only the item's title and description, with the artist, album,
 * year and shoutcast fields blanked.
 */
package com.selratia.rauf_raik;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio565245 audio;

    final AudioItem item;

    TrackInfoFallbackRunnable(Audio565245 container, AudioItem newItem) {
        this.audio = container;
        this.item = newItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null; audio.pendingItem = null;
        audio.trackInfoScrollY = 0;

        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
