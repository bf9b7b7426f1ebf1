package com.music.ciumeira;

import android.widget.Toast;

final class Audio499088Closure19 implements Runnable {

	final Audio499088 owner;

	Audio499088Closure19(Audio499088 audio499088) {
		super();
		owner = audio499088;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
