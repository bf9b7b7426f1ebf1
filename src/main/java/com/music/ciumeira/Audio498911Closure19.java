package com.music.ciumeira;

import android.widget.Toast;

final class Audio498911Closure19 implements Runnable {
    final Audio498911 this$0;

    Audio498911Closure19(Audio498911 audio498911) {
        this.this$0 = audio498911;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
