package com.music.ciumeira;

/** Reports on the completion of metadata loading for an item. */
final class Audio499092Closure16 implements AsyncUrlLoader.Listener
{

    final Audio499092 activity;
    final AudioItem item;

    Audio499092Closure16(Audio499092 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats result)
    {
        Audio499092.access$3300(activity, item, result);
    }

    @Override
    public final void onError(String msg, int responseCode)
    {
        // keep the message only for these response codes
        switch (responseCode)
        {
            case -1:
            case -3:
                activity.lastBadHtml = msg;
                break;
        }
    }
}
