/*
 * Takes the result of a track-info lookup for an item. It clears the owner's pending task and
 * item, fills the info fields from that result and from the item, and then shows dialog 2 in place
 * of dialog 3.
 */
package com.selratia.rauf_raik;

final class Audio565244$AssetLookupCallback implements TrackInfoCallback {
   final Audio565244 owner;
   final AudioItem item;

   Audio565244$AssetLookupCallback(Audio565244 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.infoTask = null; this.owner.infoItem = null;
      this.owner.infoTitle = this.item.title;
      if(info != null) {
         this.owner.infoArtist = info.artist;
         this.owner.infoAlbum = info.album;
         this.owner.infoYear = info.year;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoYear = "";
      }

      this.owner.infoShoutcast = "";
      this.owner.infoDescription = this.item.description;
      this.owner.showingTrackInfo = true;
      this.owner.infoScrollY = 0;
      this.owner.showDialog(2);
   }
}
