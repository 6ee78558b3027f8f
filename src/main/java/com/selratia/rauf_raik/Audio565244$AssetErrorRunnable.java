/*
 * Fills the owner's track-info fields from the item's own title and description only, with artist,
 * album, year and Shoutcast set to empty strings and the scroll position reset to 0, then removes
 * dialog 3 and shows dialog 2.
 */
package com.selratia.rauf_raik;

final class Audio565244$AssetErrorRunnable implements Runnable {
   final Audio565244 owner;
   final AudioItem item;

   Audio565244$AssetErrorRunnable(Audio565244 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.infoTask = null; this.owner.infoItem = null;
      this.owner.infoScrollY = 0;
      this.owner.infoTitle = this.item.title;
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
