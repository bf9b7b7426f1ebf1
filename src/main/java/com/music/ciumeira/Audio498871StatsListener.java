/*
 * Relays AsyncUrlLoader results for one list item back to its screen. Statistics, possibly empty
 * ones, go to showListenerStats. For error codes -1 and -3, the stream URL is kept in lastBadHtml.
 */
package com.music.ciumeira;

final class Audio498871StatsListener implements AsyncUrlLoader.Listener {
    final Audio498871 audio;
    final AudioItem item;

    Audio498871StatsListener(Audio498871 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        this.audio.showListenerStats(this.item, stats);
    }

    @Override
    public final void onError(String url, int error) {
        // Other codes return without touching lastBadHtml.
        if (error != -3 && error != -1) {
            return;
        }
        // onError comes before onStatsLoaded, so the URL is stored before showListenerStats runs.
        this.audio.lastBadHtml = url;
    }
}
