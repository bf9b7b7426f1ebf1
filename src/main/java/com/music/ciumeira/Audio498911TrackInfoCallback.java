/*
 * Turns a TrackInfoTask result into the track info dialog for one item. It removes dialog 3,
 * clears the pending request and fills the activity's trackInfo fields. It then resets the scroll,
 * prepares the views and shows dialog 2.
 */
package com.music.ciumeira;

final class Audio498911TrackInfoCallback implements TrackInfoCallback {
    final Audio498911 activity;
    final AudioItem item;

    Audio498911TrackInfoCallback(Audio498911 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;
        // A null result, from a read failure or a missing tag, blanks artist, album and year
        // rather than keeping old values.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is always emptied, and the description always comes from the item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.setupForTrackInfoOrListenerStats();
        // Dialog 2 opens last, once every trackInfo field holds this item's values.
        this.activity.showDialog(2);
    }
}
