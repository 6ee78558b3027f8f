/*
 * Closes dialog 3 on the outer Audio565247 screen and shows a long toast saying track info could
 * not be got, without opening dialog 2.
 */
package com.selratia.rauf_raik;

import android.widget.Toast;

final class Audio565247$ClearRunnable implements Runnable {
    final Audio565247 owner;

    Audio565247$ClearRunnable(Audio565247 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
