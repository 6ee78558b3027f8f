package com.selratia.rauf_raik;

final class TrackInfoLoadedCallback implements Kind_Of_TrackInfoCallback565238 {
    final Audio565238 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio565238 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Fields are set after resetTrackInfoState and bound before prepareTrackInfoDialog and
        // showDialog(2).
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog with artist, album and year blank. Title and
        // description always come from the item.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
