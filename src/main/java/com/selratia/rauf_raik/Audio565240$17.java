package com.selratia.rauf_raik;

final class Audio565240$17 implements TrackInfoCallback {
    final Audio565240 this$0;
    final AudioItem val$item;

    Audio565240$17(Audio565240 audio565240, AudioItem audioitem) {
        this.this$0 = audio565240;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still shows the dialog. Artist, album and year are blanked so values
        // from the previous track do not remain.
        if (trackinfo != null) {
            TrackInfo trackinfo1 = trackinfo;
            this$0.trackInfoArtist = trackinfo1.artist;
            this$0.trackInfoAlbum = trackinfo1.album;
            this$0.trackInfoYear = trackinfo1.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, whatever the lookup returned.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }
}
