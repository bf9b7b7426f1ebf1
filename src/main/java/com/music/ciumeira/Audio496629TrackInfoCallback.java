/*
 * Turns a TrackInfoTask result into the track info dialog for one item. It removes dialog 3,
 * clears the pending request and fills the activity's trackInfo fields. It then resets the scroll,
 * prepares the views and shows dialog 2.
 */
package com.music.ciumeira;

final class Audio496629TrackInfoCallback implements TrackInfoCallback {
    final Audio496629 audio;
    final AudioItem item;

    Audio496629TrackInfoCallback(Audio496629 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoRequest();
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than leaving values from an earlier
        // track.
        if(trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Title, description and an empty Shoutcast field are set alike whether or not tags were
        // found.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.setupForTrackInfoOrListenerStats();
        // Dialog 2 is shown only after every trackInfo field holds this item's values.
        this.audio.showDialog(2);
    }
}
