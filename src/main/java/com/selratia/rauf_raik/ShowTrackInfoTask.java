package com.selratia.rauf_raik;

/**
 * This task shows the track info dialog for an AudioItem using only its 
 * title and description.
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio565249 outer;
	final AudioItem item;

	ShowTrackInfoTask(Audio565249 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Runs this task. The task first removes the loading dialog, then resets 
	 * the track info values to the item's title and description, then shows 
	 * the track info dialog.
	 */
	@Override
	public final void run() {
		// Same steps as TrackInfoListenerImpl with no lookup result, except the playlist view is
		// refreshed before the fields change.
		outer.removeDialog(3);
		outer.cancelTrackLoadTasks();
		outer.updatePlaylistView();
		outer.trackInfoTitle = item.title;
		// Blanked so values from a previously shown track do not appear.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
