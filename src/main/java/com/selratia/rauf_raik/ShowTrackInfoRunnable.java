package com.selratia.rauf_raik;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio565236 audio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio565236 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Same fields as TrackInfoResultCallback but with no tags. Here the dialog's scroll position is
     * reset before the fields are set.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
