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
        // This shows the same dialog as a null lookup result. The difference is that access$5500
        // runs before the fields are set rather than after.
        this$0.removeDialog(3);
        Audio565240.access$5300(this$0);
        Audio565240.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio565240.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
