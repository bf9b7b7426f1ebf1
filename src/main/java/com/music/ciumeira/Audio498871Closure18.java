package com.music.ciumeira;

final class Audio498871Closure18 implements Runnable {
    final Audio498871 audio;
    final AudioItem item;

    Audio498871Closure18(Audio498871 playlist, AudioItem audioItem) {
        this.audio = playlist;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio498871.access$5300(this.audio);
        Audio498871.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio498871.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
