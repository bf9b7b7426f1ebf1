package com.music.ciumeira;

final class Audio498899$17 implements TrackInfoCallback {
    final Audio498899 owner;
    final AudioItem item;

    Audio498899$17(Audio498899 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio498899.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio498899.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio498899.access$5500(owner);
        owner.showDialog(2);
    }
}
