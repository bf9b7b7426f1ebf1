package com.music.ciumeira;

final class Audio499088Closure16 implements AsyncUrlLoader.Listener {

	final Audio499088 owner;

	final AudioItem item;

	Audio499088Closure16(Audio499088 audio499088, AudioItem audioitem) {
		super();
		owner = audio499088;
		item = audioitem;
	}

	@Override
	public final void onStatsLoaded(ListenerStats listenerstats) {
		Audio499088.access$3300(owner, item, listenerstats);
	}

	@Override
	public final void onError(String s, int errorCode) {
		if (errorCode == -3 ||
				errorCode == -1
				) {
			owner.lastBadHtml = s;
		}
	}
}
