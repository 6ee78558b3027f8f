package com.selratia.rauf_raik;

final class Audio565240$AssetErrorRunnable implements Runnable {
    final Audio565240 owner;
    final AudioItem item;

    Audio565240$AssetErrorRunnable(Audio565240 audio565240, AudioItem audioitem) {
        this.owner = audio565240;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This shows the same dialog as a null lookup result. The difference is that the scroll
        // offset is reset before the fields are set rather than after.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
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
