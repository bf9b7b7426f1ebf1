package com.music.ciumeira;

import android.widget.Toast;

final class Audio498899$19 implements Runnable {
    final Audio498899 owner;

    Audio498899$19(Audio498899 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
