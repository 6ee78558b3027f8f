/*
 * Copies one item's title and description, and the tags from a lookup result, into the outer
 * Audio565248 screen's track fields, then shows dialog 2 in place of dialog 3.
 */
package com.selratia.rauf_raik;

final class Audio565248$AssetLookupCallback
    implements TrackInfoCallback
{

    Audio565248$AssetLookupCallback(Audio565248 listener,
                   AudioItem item)
    {
        owner = listener;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo still shows the dialog,
        // with empty artist, album and year.
        owner.removeDialog(3);
        // The pending task and item are cleared before the fields change.
        owner.pendingTask = null;
        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always blank here; this callback never fills it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;

        // Show the info
        owner.showDialog(2);
    }

    /**
     * The item the lookup ran for; it supplies the title and description.
     */
    final AudioItem item;
    final Audio565248 owner;

}
