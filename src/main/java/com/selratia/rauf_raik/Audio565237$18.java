package com.selratia.rauf_raik;

final class Audio565237$18 implements Runnable {
    final Audio565237 outer;
    final AudioItem item;

    Audio565237$18(Audio565237 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    /**
     * Shows only the item's title and description, with the other fields emptied. Here
     * prepareTrackDialog runs before the fields are set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackDisplay();
        outer.prepareTrackDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackDisplay();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
