package com.music.ciumeira;

final class Audio499088Closure18 implements Runnable {

	final Audio499088 owner;

	final AudioItem item;

	Audio499088Closure18(Audio499088 audio499088, AudioItem audioitem) {
		super();
		owner = audio499088;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio499088.access$5300(owner);
		Audio499088.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio499088.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
