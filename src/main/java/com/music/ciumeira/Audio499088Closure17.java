package com.music.ciumeira;

final class Audio499088Closure17 implements TrackInfoCallback {

	final Audio499088 owner;

	final AudioItem item;

	Audio499088Closure17(Audio499088 audio499088, AudioItem audioitem) {
		super();
		owner = audio499088;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio499088.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio499088.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio499088.access$5500(owner);
		owner.showDialog(2);
	}
}
