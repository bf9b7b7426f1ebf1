package com.music.ciumeira;

import android.content.Context;

/** The player settings the screens read in every onStart. */
public class PodcastPreferences {

	/** The player type: STREAM, the one kind there is. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
