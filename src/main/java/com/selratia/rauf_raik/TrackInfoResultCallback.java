/*
 * Fills the activity's track-info fields from a lookup result and the item's title and
 * description. It then shows dialog 2, after dismissing dialog 3 and clearing the pending task and
 * item.
 */
package com.selratia.rauf_raik;

final class TrackInfoResultCallback implements TrackInfoCallback{
    final AudioItem item;
    final Audio565236 audio;
    
    TrackInfoResultCallback(Audio565236 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        
        // A null result still opens the dialog, with empty artist, album and year.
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
        audio.trackInfoDescription = item.description;
        
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
