package com.music.ciumeira;

/** Receives the result of an AssetInfoTask or AsyncLoader on the UI thread; info is null when no tags were found. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
