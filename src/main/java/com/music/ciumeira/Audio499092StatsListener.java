package com.music.ciumeira;

/** Reports on the completion of metadata loading for an item. */
final class Audio499092StatsListener implements AsyncUrlLoader.Listener
{

    final Audio499092 activity;
    final AudioItem item;

    Audio499092StatsListener(Audio499092 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats)
    {
        activity.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String url, int responseCode)
    {
        // keep the message only for these response codes
        switch (responseCode)
        {
            case -1:
            case -3:
                activity.lastBadHtml = url;
                break;
        }
    }
}
