/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable; the outer object's
 * track-info fields are left untouched.
 */
package com.selratia.rauf_raik;

import android.widget.Toast;

final class Audio565242$ClearRunnable implements Runnable {
	final Audio565242 outer;

	Audio565242$ClearRunnable(Audio565242 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
