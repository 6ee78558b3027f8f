/*
 * Shows track info built from the item alone: it closes dialog 3, drops the owner's pending task
 * and item, resets the scroll, fills the title and description from the item with the other fields
 * empty, and opens dialog 2.
 */
package com.selratia.rauf_raik;

final class Audio565248$AssetErrorRunnable
    implements Runnable
{

    Audio565248$AssetErrorRunnable(Audio565248 listener,
                   AudioItem item)
    {
        owner = listener;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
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

    final AudioItem item;
    final Audio565248 owner;

}
