package com.music.ciumeira;

/**
 * Formats a player position or duration in milliseconds as minutes and seconds ("m:ss").
 */
public class TimeFormatter {

	public static String format(int millisecs) {
		int seconds = millisecs / 1000;
		int minutes = seconds / 60;
		seconds = seconds % 60;
		return minutes + (seconds < 10 ? ":0" : ":") + seconds;
	}
}
