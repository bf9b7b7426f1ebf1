package com.music.ciumeira;

import android.widget.Toast;

final class Audio498871TrackInfoFailure implements Runnable {
    final Audio498871 activity;

    Audio498871TrackInfoFailure(Audio498871 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
