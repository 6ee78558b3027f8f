package com.selratia.rauf_raik;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio565245 audio;

    final AudioItem item;

    TrackInfoLoadedCallback(Audio565245 container, AudioItem newItem) {
        this.audio = container;
        this.item = newItem;
    }

    /**
     * A null trackInfo still shows dialog 2, with artist, album and year left blank. The title and
     * description always come from the item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.removeTrackInfoFallback();
        audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.setTrackInfoView();

        audio.showingTrackInfo = true;
        audio.dismissDialogs();
        audio.showDialog(2);
    }
}
