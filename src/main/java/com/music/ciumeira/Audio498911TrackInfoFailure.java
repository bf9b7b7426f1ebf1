/*
 * Posted as a Runnable, it drops dialog 3 of the Audio498911 screen and shows a long toast saying
 * the track info could not be got.
 */
package com.music.ciumeira;

import android.widget.Toast;

final class Audio498911TrackInfoFailure implements Runnable {
    final Audio498911 activity;

    Audio498911TrackInfoFailure(Audio498911 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
