package com.music.ciumeira;

final class Audio498911Closure18 implements Runnable {
    final Audio498911 this$0;
    final AudioItem val$item;

    Audio498911Closure18(Audio498911 audio498911, AudioItem audioItem) {
        this.this$0 = audio498911;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio498911.access$5300(this.this$0);
        Audio498911.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio498911.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
