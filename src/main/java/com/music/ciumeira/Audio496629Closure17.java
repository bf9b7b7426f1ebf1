package com.music.ciumeira;

final class Audio496629Closure17 implements TrackInfoCallback {
    final Audio496629 audio;
    final AudioItem item;

    Audio496629Closure17(Audio496629 playlist, AudioItem audioItem) {
        this.audio = playlist;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo playlistinfo) {
        this.audio.removeDialog(3);
        Audio496629.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if(playlistinfo != null) {
            this.audio.trackInfoArtist = playlistinfo.artist;
            this.audio.trackInfoAlbum = playlistinfo.album;
            this.audio.trackInfoYear = playlistinfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio496629.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio496629.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
