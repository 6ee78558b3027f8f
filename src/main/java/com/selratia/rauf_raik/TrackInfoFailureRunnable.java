/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.selratia.rauf_raik;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable{
    final Audio565236 audio;
    
    TrackInfoFailureRunnable(Audio565236 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
