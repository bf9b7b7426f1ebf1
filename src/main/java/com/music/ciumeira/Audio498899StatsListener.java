/*
 * Relays AsyncUrlLoader results for one item. Statistics go to the screen's showTrackInfo. For
 * error codes -1 and -3, the stream URL is stored in lastTrackInfoUrl rather than lastBadHtml.
 */
package com.music.ciumeira;

final class Audio498899StatsListener implements AsyncUrlLoader.Listener {
    final Audio498899 owner;
    final AudioItem item;

    Audio498899StatsListener(Audio498899 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int error) {
        switch(error) {
        // Every code other than -1 and -3 falls here and changes nothing.
        default:
            break;

        case -1: 
        case -3: 
            // onError precedes onStatsLoaded, so the URL is set before showTrackInfo runs.
            owner.lastTrackInfoUrl = url;
            break;
        }
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        owner.showTrackInfo(item, stats);
    }
}
