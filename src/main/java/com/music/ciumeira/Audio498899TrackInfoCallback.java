/*
 * Turns a TrackInfoTask result into the track info dialog for one item. It removes dialog 3,
 * clears the request and fills the owner's trackInfo fields. It then resets the scroll, prepares
 * the views and shows dialog 2.
 */
package com.music.ciumeira;

final class Audio498899TrackInfoCallback implements TrackInfoCallback {
    final Audio498899 owner;
    final AudioItem item;

    Audio498899TrackInfoCallback(Audio498899 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so an earlier track's values never carry
        // over.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always emptied, and the description always comes from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.setupForTrackInfoOrListenerStats();
        // Dialog 2 opens last, after every field is set.
        owner.showDialog(2);
    }
}
