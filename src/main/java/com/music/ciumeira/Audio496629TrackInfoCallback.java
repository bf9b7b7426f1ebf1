package com.music.ciumeira;

final class Audio496629TrackInfoCallback implements TrackInfoCallback {
    final Audio496629 activity;
    final AudioItem item;

    Audio496629TrackInfoCallback(Audio496629 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfoRequest();
        activity.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.setupForTrackInfoOrListenerStats();
        activity.showDialog(2);
    }
}
