/*
 * Shows the track info dialog with no tag data. It removes dialog 3 and clears the request, then
 * takes title and description from the item. Artist, album, year and Shoutcast are blanked before
 * dialog 2 is shown.
 */
package com.music.ciumeira;

final class Audio496629TrackInfoFallback implements Runnable {
    final Audio496629 audio;
    final AudioItem item;

    Audio496629TrackInfoFallback(Audio496629 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoRequest();
        // Unlike the callback, this calls setupForTrackInfoOrListenerStats before the fields are
        // filled.
        this.audio.setupForTrackInfoOrListenerStats();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        // showingTrackInfo is set before dialog 2 opens, as in the callback.
        this.audio.showDialog(2);
    }
}
