package com.music.ciumeira;

final class Audio496629TrackInfoFallback implements Runnable {
    final Audio496629 activity;
    final AudioItem item;

    Audio496629TrackInfoFallback(Audio496629 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoRequest();
        activity.setupForTrackInfoOrListenerStats();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
