package com.selratia.rauf_raik;

final class Audio565240$18 implements Runnable {
    final Audio565240 this$0;
    final AudioItem val$item;

    Audio565240$18(Audio565240 audio565240, AudioItem audioitem) {
        this.this$0 = audio565240;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // This shows the same dialog as a null lookup result. The difference is that the scroll
        // offset is reset before the fields are set rather than after.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
