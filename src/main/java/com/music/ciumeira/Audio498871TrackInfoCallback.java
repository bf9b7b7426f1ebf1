package com.music.ciumeira;

final class Audio498871TrackInfoCallback implements TrackInfoCallback {
    final Audio498871 activity;
    final AudioItem item;

    Audio498871TrackInfoCallback(Audio498871 activity, AudioItem audioItem) {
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
