/*
 * Reports a failed track-info lookup on the owner by removing dialog 3 and showing a long toast
 * with the unable-to-get-track-info message.
 */
package com.selratia.rauf_raik;

import android.widget.Toast;

final class Audio565239$TrackInfoFailure implements Runnable {

	final Audio565239 owner;
	
	Audio565239$TrackInfoFailure(Audio565239 audio565239) {
		owner = audio565239;
	}
	
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast uhOh = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        uhOh.show();
    }

}
