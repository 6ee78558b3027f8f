package com.selratia.rauf_raik;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio565245 audio;

    TrackInfoErrorRunnable(Audio565245 container) {
        this.audio = container;
    }

    @Override
    public final void run() {
        // This closes dialog 3 and shows a long toast. No track-info dialog opens.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
