package com.selratia.rauf_raik;

/**
 * Forwards a lookup result for one item to its owner.
 */
final class Audio565244$OnlineLookupCallback implements OnlineMetadataTask.LookupCallback {
   final Audio565244 owner;
   final AudioItem item;

   Audio565244$OnlineLookupCallback(Audio565244 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata info) {
      this.owner.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only error codes -3 and -1 keep the stream URL. Any other code is dropped.
      if(errorCode == -3 || errorCode == -1) {
         this.owner.lastBadHtml = html;
      }

   }
}
