/*
 * Used when no track info can be had: it removes dialog 3, shows the unable_to_get_track_info
 * toast, and leaves all trackInfo fields unchanged.
 */
package com.music.ciumeira;

import android.widget.Toast;

final class Audio496629TrackInfoFailure implements Runnable {
    final Audio496629 audio;

    Audio496629TrackInfoFailure(Audio496629 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
