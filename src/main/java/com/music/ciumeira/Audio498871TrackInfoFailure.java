/*
 * Used when no track info can be had: it removes dialog 3, shows the unable_to_get_track_info
 * toast, and leaves the trackInfo fields unchanged.
 */
package com.music.ciumeira;

import android.widget.Toast;

final class Audio498871TrackInfoFailure implements Runnable {
    final Audio498871 audio;

    Audio498871TrackInfoFailure(Audio498871 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
