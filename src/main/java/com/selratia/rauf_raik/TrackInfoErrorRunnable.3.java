package com.selratia.rauf_raik;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private static final int DIALOG_SEARCHING = 3;

    private final Audio565246 audio;

    TrackInfoErrorRunnable(Audio565246 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The searching dialog is dismissed before the failure toast appears.
        audio.removeDialog(DIALOG_SEARCHING);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
