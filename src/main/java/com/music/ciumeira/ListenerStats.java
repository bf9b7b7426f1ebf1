package com.music.ciumeira;

/**
 * A live stream's listener statistics, the seven values of the station's 7.html page:
 * current listeners, stream status, peak, max, unique listeners, bitrate, song title.
 */
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public ListenerStats(int currentListeners, int online, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** No statistics; the callers compare with this instance. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    /** The song title the station reports (empty when none). */
    public String description() {
        return songTitle;
    }
}
