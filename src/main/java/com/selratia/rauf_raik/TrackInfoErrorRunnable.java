/*
 * Closes the owner's dialog 3 and shows a long toast (duration 1) saying that track info could not
 * be retrieved.
 */
package com.selratia.rauf_raik;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio565238 owner;

    TrackInfoErrorRunnable(Audio565238 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
