package com.music.ciumeira;

final class Audio496629StatsListener implements AsyncUrlLoader.Listener {
    final Audio496629 activity;
    final AudioItem item;

    Audio496629StatsListener(Audio496629 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        activity.showListenerStats(this.item, stats);
    }

    @Override
    public final void onError(String url, int error) {
        if (error != -3 && error != -1) {
            return;
        }
        activity.lastBadHtml = url;
    }
}
