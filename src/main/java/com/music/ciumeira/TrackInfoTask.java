package com.music.ciumeira;

import android.os.AsyncTask;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The background task behind the track info dialog: the screens keep any of its tasks (AssetInfoTask,
 * AsyncLoader, AsyncUrlLoader) in one field and cancel it. Each task ends with its success callback on
 * the UI thread, from onPostExecute, which AsyncTask skips once the task was cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives the tags of an asset or remote track; all four are null when none were found. */
    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /** Hands the tags to whichever of the two listener forms the task was made with. */
    static void deliver(TrackInfo info, TrackInfoCallback callback, Listener listener) {
        if (callback != null) {
            callback.onTrackInfo(info);
        }
        if (listener != null) {
            if (info != null) {
                listener.onTrackInfoLoaded(info.title, info.album, info.artist, info.year);
            } else {
                listener.onTrackInfoLoaded(null, null, null, null);
            }
        }
    }

    /** The ID3v2 tag at the start of the bytes, or null when there is none. */
    static TrackInfo readId3v2(byte[] bytes) {
        try {
            return toTrackInfo(ID3v2TagFactory.createTag(bytes));
        } catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e) {
            return null;
        }
    }

    /** The ID3v1 tag in the last 128 bytes, or null when there is none. */
    static TrackInfo readId3v1(byte[] bytes) {
        if (bytes.length < ID3v1Tag.TAG_LENGTH) {
            return null;
        }
        try {
            return toTrackInfo(new ID3v1Tag(Arrays.copyOfRange(bytes, bytes.length - ID3v1Tag.TAG_LENGTH, bytes.length)));
        } catch (NoSuchTagException e) {
            return null;
        }
    }

    private static TrackInfo toTrackInfo(ID3v1 tag) {
        TrackInfo info = new TrackInfo();
        info.title = tag.getTitle();
        info.artist = tag.getArtist();
        info.album = tag.getAlbum();
        info.year = tag.getYear();
        return info;
    }

    /** Reads at most max bytes (all of them when max is negative) from the stream. */
    static byte[] readBytes(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((max < 0 || out.size() < max)
                && (n = in.read(buffer, 0, max < 0 ? buffer.length : Math.min(buffer.length, max - out.size()))) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
