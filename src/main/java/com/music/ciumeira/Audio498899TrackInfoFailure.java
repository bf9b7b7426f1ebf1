/*
 * Used when no track info can be had: it removes dialog 3, shows the unable_to_get_track_info
 * toast, and changes no trackInfo field.
 */
package com.music.ciumeira;

import android.widget.Toast;

final class Audio498899TrackInfoFailure implements Runnable {
    final Audio498899 owner;

    Audio498899TrackInfoFailure(Audio498899 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
