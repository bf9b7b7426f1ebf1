/*
 * Relays AsyncUrlLoader results for one list item back to its screen. Statistics, possibly empty
 * ones, go to showListenerStats. For error codes -1 and -3, the stream URL is stored in
 * lastBadHtml.
 */
package com.music.ciumeira;

final class Audio496629StatsListener implements AsyncUrlLoader.Listener {
    final Audio496629 audio;
    final AudioItem item;

    Audio496629StatsListener(Audio496629 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        this.audio.showListenerStats(this.item, stats);
    }

    @Override
    public final void onError(String url, int error) {
        // Any other code returns without touching lastBadHtml.
        if (error != -3 && error != -1) {
            return;
        }
        // onError runs before onStatsLoaded, so lastBadHtml is already set when showListenerStats
        // runs.
        this.audio.lastBadHtml = url;
    }
}
