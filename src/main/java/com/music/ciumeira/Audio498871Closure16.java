package com.music.ciumeira;

final class Audio498871Closure16 implements AsyncUrlLoader.Listener {
    final Audio498871 audio;
    final AudioItem item;

    Audio498871Closure16(Audio498871 playlist, AudioItem audioItem) {
        this.audio = playlist;
        this.item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats audioitemresult) {
        Audio498871.access$3300(this.audio, this.item, audioitemresult);
    }

    @Override
    public final void onError(String s, int i) {
        if (i != -3 && i != -1) {
            return;
        }
        this.audio.lastBadHtml = s;
    }
}
