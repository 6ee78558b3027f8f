/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.selratia.rauf_raik;

import android.widget.Toast;

final class Audio565240$ClearRunnable implements Runnable {
    final Audio565240 owner;

    Audio565240$ClearRunnable(Audio565240 audio565240) {
        this.owner = audio565240;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
