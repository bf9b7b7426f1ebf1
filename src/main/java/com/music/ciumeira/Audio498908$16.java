package com.music.ciumeira;

final class Audio498908$16 implements AsyncUrlLoader.Listener {
    final Audio498908 owner;
    final AudioItem item;
    
    Audio498908$16(Audio498908 activity, AudioItem audioItem) {
    	owner = activity;
    	item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
		owner.populateFromStats(item, listenerStats);
    }

    @Override
    public final void onError(String result, int whichListener) {
        // only results with these codes are remembered
        switch (whichListener) {
        case -3:
        case -1:
        	owner.lastBadHtml = result;
        	break;
        }
    }
}
