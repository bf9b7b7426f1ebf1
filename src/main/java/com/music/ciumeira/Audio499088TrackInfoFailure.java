/*
 * Posted when dialog 3 is prepared with no pending item; drops that dialog and shows a long error
 * toast.
 */
package com.music.ciumeira;

import android.widget.Toast;

final class Audio499088TrackInfoFailure implements Runnable {

	final Audio499088 owner;

	Audio499088TrackInfoFailure(Audio499088 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
