package com.music.ciumeira;

final class Audio498911Closure16 implements AsyncUrlLoader.Listener {
    final Audio498911 this$0;
    final AudioItem val$item;

    Audio498911Closure16(Audio498911 audio498911, AudioItem audioItem) {
        this.this$0 = audio498911;
        this.val$item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
        Audio498911.access$3300(this.this$0, this.val$item, listenerStats);
    }

    @Override
    public final void onError(String str, int i) {
        // Only the responses for codes -3 and -1 are kept.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
