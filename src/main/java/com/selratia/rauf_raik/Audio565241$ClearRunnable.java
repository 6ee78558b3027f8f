/*
 * When run, removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.selratia.rauf_raik;

import android.widget.Toast;

final class Audio565241$ClearRunnable implements Runnable {

	final Audio565241 Audio565241$;

	Audio565241$ClearRunnable(Audio565241 audio565241) {
		this.Audio565241$ = audio565241;
	}

	@Override
	public final void run() {
		Audio565241$.removeDialog(3);
		Toast.makeText(Audio565241$, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
