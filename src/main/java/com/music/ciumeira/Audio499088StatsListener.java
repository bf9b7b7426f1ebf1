/*
 * Passes a live stream's statistics to showListenerStats; on error codes -1 or -3 it records the
 * URL instead.
 */
package com.music.ciumeira;

final class Audio499088StatsListener implements AsyncUrlLoader.Listener {

	final Audio499088 owner;

	final AudioItem item;

	Audio499088StatsListener(Audio499088 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		owner.showListenerStats(item, stats);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3 ||
				errorCode == -1
				) {
			// isNewBadHtml then turns this URL down, so the next request for it shows empty
			// statistics without fetching.
			owner.lastBadHtml = url;
		}
	}
}
