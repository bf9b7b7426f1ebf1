package com.music.ciumeira;

/** The ID3 tags of an asset or remote track, shown in the track info dialog. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
