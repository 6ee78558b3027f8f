package com.selratia.rauf_raik;

final class Audio565237$AssetErrorRunnable implements Runnable {
    final Audio565237 outer;
    final AudioItem item;

    Audio565237$AssetErrorRunnable(Audio565237 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    /**
     * Shows only the item's title and description, with the other fields emptied. Here
     * the scroll position is reset before the fields are set.
     */
    @Override
    public final void run() {
        outer.removeDialog(Audio565237.DIALOG_GETTING_TRACK_INFO);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio565237.DIALOG_TRACK_INFO);
    }
}
