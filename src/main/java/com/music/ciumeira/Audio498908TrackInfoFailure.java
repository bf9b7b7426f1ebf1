/*
 * Used when no track info can be had: it removes dialog 3, shows a long toast, and leaves the
 * trackInfo fields alone.
 */
package com.music.ciumeira;

import android.widget.Toast;

final class Audio498908TrackInfoFailure implements Runnable { final Audio498908 owner;
Audio498908TrackInfoFailure(Audio498908 activity) {
owner = activity;
}

@Override
public final void run() {
	owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
}}
