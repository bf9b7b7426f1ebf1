package com.music.ciumeira;

import android.widget.Toast;

/** Removes the dialog and displays an error toast for the user. */
final class Audio499092TrackInfoFailure implements Runnable
{

    final Audio499092 activity;

    Audio499092TrackInfoFailure(Audio499092 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
