package com.selratia.rauf_raik;

import android.widget.Toast;

/**
 * This task removes the loading dialog, and displays a toast to indicate 
 * an error finding the track's information.
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio565249 outer;

	TrackInfoErrorTask(Audio565249 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Only the loading dialog closes. The track info fields and showingTrackInfo keep their
		// values.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
