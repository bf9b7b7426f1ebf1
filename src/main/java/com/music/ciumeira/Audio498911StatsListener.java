/*
 * Relays AsyncUrlLoader results for one list item to its screen. Statistics, possibly empty ones,
 * go to showListenerStats. For the two error codes, the stream URL is kept in lastBadHtml.
 */
package com.music.ciumeira;

final class Audio498911StatsListener implements AsyncUrlLoader.Listener {
    final Audio498911 activity;
    final AudioItem item;

    Audio498911StatsListener(Audio498911 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        this.activity.showListenerStats(this.item, stats);
    }

    @Override
    public final void onError(String url, int error) {
        // Only the responses for codes -3 and -1 are kept.
        if (error == -3 || error == -1) {
            // onError runs before onStatsLoaded, so this is set before showListenerStats sees the
            // empty statistics.
            this.activity.lastBadHtml = url;
        }
    }
}
