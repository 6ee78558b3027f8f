/*
 * Dismisses the getting-track-info dialog on the owning screen and shows a long toast saying that
 * track info could not be obtained.
 */
package com.selratia.rauf_raik;

import android.widget.Toast;

final class Audio565237$ClearRunnable implements Runnable {
    final Audio565237 outer;

    Audio565237$ClearRunnable(Audio565237 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio565237.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
