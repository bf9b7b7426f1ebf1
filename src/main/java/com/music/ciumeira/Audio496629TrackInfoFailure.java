package com.music.ciumeira;

import android.widget.Toast;

final class Audio496629TrackInfoFailure implements Runnable {
    final Audio496629 activity;

    Audio496629TrackInfoFailure(Audio496629 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
