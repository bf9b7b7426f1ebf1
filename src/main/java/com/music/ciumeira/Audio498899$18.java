package com.music.ciumeira;

final class Audio498899$18 implements Runnable {
    final Audio498899 owner;
    final AudioItem item;

    Audio498899$18(Audio498899 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio498899.access$5300(owner);
        Audio498899.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio498899.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
