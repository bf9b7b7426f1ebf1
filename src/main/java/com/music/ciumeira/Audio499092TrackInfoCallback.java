/*
 * Fills the Audio499092 screen's track info fields from the received tags and the item, then
 * replaces dialog 3 with dialog 2, in the same steps and order as Audio499088TrackInfoCallback.
 */
package com.music.ciumeira;

/**
 * Shows the track info dialog for the playing item, filled with the
 * received track info when there is one.
 */
final class Audio499092TrackInfoCallback implements TrackInfoCallback
{

    final Audio499092 activity;
    final AudioItem item;

    Audio499092TrackInfoCallback(Audio499092 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        // Without a result the three tag fields become empty strings, not null, so nothing from an
        // earlier track is left.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared in both branches, so a shoutcast line left by an earlier stream does not carry
        // over.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.setupForTrackInfoOrListenerStats();
        // Comes last, once every field and showingTrackInfo hold their new values.
        activity.showDialog(2);
    }
}
