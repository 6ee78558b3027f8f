/*
 * A Runnable that shows track info built from the AudioItem alone: it removes dialog 3, takes the
 * title and description from the item, blanks artist, album, year and shoutcast, sets
 * trackInfoShowing, and then shows dialog 2.
 */
package com.selratia.rauf_raik;

final class Audio565241$AssetErrorRunnable implements Runnable {

	final Audio565241 Audio565241$;
	final AudioItem item;

	Audio565241$AssetErrorRunnable(Audio565241 audio565241, AudioItem audioItem) {
		this.Audio565241$ = audio565241;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		Audio565241$.removeDialog(3);
		Audio565241.access$5300(Audio565241$);
		Audio565241.access$5500(Audio565241$);
		Audio565241$.trackInfoTitle = item.title;
		Audio565241$.trackInfoArtist = "";
		Audio565241$.trackInfoAlbum = "";
		Audio565241$.trackInfoYear = "";
		Audio565241$.trackInfoShoutcast = "";
		Audio565241$.trackInfoDescription = item.description;
		Audio565241.access$5100(Audio565241$);
		Audio565241$.trackInfoShowing = true;
		Audio565241$.showDialog(2);
	}
}
