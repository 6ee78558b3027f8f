/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long toast, with the owner
 * as context.
 */
package com.selratia.rauf_raik;

import android.widget.Toast;

final class Audio565244$ClearRunnable implements Runnable {
   final Audio565244 owner;

   Audio565244$ClearRunnable(Audio565244 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
