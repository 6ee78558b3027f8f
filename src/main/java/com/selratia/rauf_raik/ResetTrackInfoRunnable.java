package com.selratia.rauf_raik;

final class ResetTrackInfoRunnable implements Runnable {
    final Audio565238 owner;
    final AudioItem item;

    ResetTrackInfoRunnable(Audio565238 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike TrackInfoLoadedCallback, the scroll offset is reset before the fields are set,
        // and artist, album and year are always blank.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
