package com.music.ciumeira;

final class Audio498899$16 implements AsyncUrlLoader.Listener {
    final Audio498899 owner;
    final AudioItem item;

    Audio498899$16(Audio498899 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int error) {
        switch(error) {
        default:
            break;

        case -1: 
        case -3: 
            owner.lastTrackInfoUrl = url;
            break;
        }
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerstats) {
        Audio498899.access$3300(owner, item, listenerstats);
    }
}
