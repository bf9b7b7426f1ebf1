/*
 * Shows the track info dialog without tag data. It removes dialog 3 and clears the request, then
 * uses the item's title and description. Artist, album, year and Shoutcast are blanked before
 * dialog 2 opens.
 */
package com.music.ciumeira;

final class Audio498871TrackInfoFallback implements Runnable {
    final Audio498871 audio;
    final AudioItem item;

    Audio498871TrackInfoFallback(Audio498871 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoRequest();
        // Here setupForTrackInfoOrListenerStats runs before the fields are filled, the reverse of
        // the callback.
        this.audio.setupForTrackInfoOrListenerStats();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        // showingTrackInfo is set before dialog 2 opens.
        this.audio.showDialog(2);
    }
}
