/*
 * Posted when an asset track's file cannot be opened. It shows dialog 2 with only the item's title
 * and description and blanks every other field.
 */
package com.music.ciumeira;

final class Audio499088TrackInfoFallback implements Runnable {

	final Audio499088 owner;

	final AudioItem item;

	Audio499088TrackInfoFallback(Audio499088 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoRequest();
		owner.setupForTrackInfoOrListenerStats();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		// Set before showDialog(2) so onPrepareDialog fills the view rather than leaving it as it
		// was.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
