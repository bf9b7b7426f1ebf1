package com.music.ciumeira;

/**
 * Shows the track info dialog with only the title and description
 * of the playing item.
 */
final class Audio499092Closure18
    implements Runnable
{

    final Audio499092 activity;
    final AudioItem item;

    Audio499092Closure18(Audio499092 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio499092.access$5300(activity);
        Audio499092.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio499092.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
