package com.music.ciumeira;

final class Audio496629Closure16 implements AsyncUrlLoader.Listener {
    final Audio496629 audio;
    final AudioItem item;

    Audio496629Closure16(Audio496629 playlist, AudioItem audioItem) {
        this.audio = playlist;
        this.item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats audioitemresult) {
        Audio496629.access$3300(this.audio, this.item, audioitemresult);
    }

    @Override
    public final void onError(String s, int i) {
        if (i != -3 && i != -1) {
            return;
        }
        this.audio.lastBadHtml = s;
    }
}
