/*
 * Runnable counterpart of Audio499092TrackInfoCallback for when no tags can be read: dialog 3
 * gives way to dialog 2 showing the title and description only.
 */
package com.music.ciumeira;

/**
 * Shows the track info dialog with only the title and description
 * of the playing item.
 */
final class Audio499092TrackInfoFallback
    implements Runnable
{

    final Audio499092 activity;
    final AudioItem item;

    Audio499092TrackInfoFallback(Audio499092 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfoRequest();
        activity.setupForTrackInfoOrListenerStats();
        activity.trackInfoTitle = item.title;
        // Each tag field is set to an empty string so no value from an earlier track shows.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // Comes last, once every field and showingTrackInfo hold their new values.
        activity.showDialog(2);
    }
}
