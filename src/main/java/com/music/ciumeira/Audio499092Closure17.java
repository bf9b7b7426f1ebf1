package com.music.ciumeira;

/**
 * Shows the track info dialog for the playing item, filled with the
 * received track info when there is one.
 */
final class Audio499092Closure17 implements TrackInfoCallback
{

    final Audio499092 activity;
    final AudioItem item;

    Audio499092Closure17(Audio499092 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo newTrackInfo)
    {
        activity.removeDialog(3);
        Audio499092.access$5300(activity);
        activity.trackInfoTitle = item.title;
        if (newTrackInfo != null)
        {
            activity.trackInfoArtist = newTrackInfo.artist;
            activity.trackInfoAlbum = newTrackInfo.album;
            activity.trackInfoYear = newTrackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio499092.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio499092.access$5500(activity);
        activity.showDialog(2);
    }
}
