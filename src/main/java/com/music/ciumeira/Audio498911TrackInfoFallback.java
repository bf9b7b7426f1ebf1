/*
 * Runnable that shows the Audio498911 screen's dialog 2 with only the item's title and
 * description, after dropping dialog 3 and clearing the pending request.
 */
package com.music.ciumeira;

final class Audio498911TrackInfoFallback implements Runnable {
    final Audio498911 activity;
    final AudioItem item;

    Audio498911TrackInfoFallback(Audio498911 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoRequest();
        this.activity.setupForTrackInfoOrListenerStats();
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings rather than left as they
        // were, so nothing from an earlier track shows.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
