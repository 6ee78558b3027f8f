/*
 * Fills the outer Audio565247 screen's track fields from one item alone, with no lookup result,
 * then opens dialog 2.
 */
package com.selratia.rauf_raik;

final class Audio565247$AssetErrorRunnable implements Runnable {
    final AudioItem item;
    final Audio565247 owner;

    Audio565247$AssetErrorRunnable(Audio565247 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first. Only the item's title and description are filled; every other
        // field is always blank.
        this.owner.removeDialog(3);
        // Both pending references are dropped before the dialog opens.
        this.owner.trackInfoTask = null;
        this.owner.pendingTrackInfoItem = null;
        // The scroll offset is reset here, before the fields are set; the lookup callback resets
        // it after them.
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
