/*
 * Relays AsyncUrlLoader results for one item to its screen. Statistics, including empty ones, go
 * to showTrackInfo. For error codes -3 and -1, the stream URL is stored in lastBadHtml.
 */
package com.music.ciumeira;

final class Audio498908StatsListener implements AsyncUrlLoader.Listener {
    final Audio498908 owner;
    final AudioItem item;
    
    Audio498908StatsListener(Audio498908 activity, AudioItem audioItem) {
    	owner = activity;
    	item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
		// Also runs after a failure, with ListenerStats.empty(), once onError has recorded the
		// URL.
		owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String url, int error) {
        // only results with these codes are remembered
        switch (error) {
        case -3:
        case -1:
        	owner.lastBadHtml = url;
        	break;
        }
    }
}
